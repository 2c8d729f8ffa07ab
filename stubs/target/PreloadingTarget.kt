// Stand-in for the image loader's preload target: a load with no view to show it in.
package target

import com.bumptech.glide.b_2

/**
 * Has no callbacks, unlike Glide's PreloadingTarget, which clears its request once loaded.
 */
class PreloadingTarget(@JvmField val requestManager: b_2.RequestManager)
