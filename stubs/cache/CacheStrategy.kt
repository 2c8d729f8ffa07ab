// Stand-in for the image loader's disk cache strategy.
package cache

/**
 * Only ALL exists here; Glide's DiskCacheStrategy also offers NONE, DATA, RESOURCE and AUTOMATIC.
 */
enum class CacheStrategy { ALL }
