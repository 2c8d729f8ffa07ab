// Stand-in for the image loader's request builder: loads a URL and stores it in the app's
// disk cache (cacheDir/image_manager_disk_cache, one file per URL named by its SHA-256).
package com.bumptech.glide

import android.content.Context
import cache.CacheStrategy
import java.io.File
import java.net.URL
import java.security.MessageDigest
import target.PreloadingTarget

class m_2<T>(glide: b_2, @JvmField val c0: b_2.RequestManager, transcodeClass: Class<T>, private val context: Context) {

    companion object {
        const val DISK_CACHE_DIR = "image_manager_disk_cache"
    }

    private var url: String? = null

    fun D(url: String): m_2<T> {
        this.url = url
        return this
    }

    /**
     * The strategy is ignored here, unlike Glide, which applies it to the request.
     */
    fun g(strategy: CacheStrategy): m_2<T> = this

    fun h(): m_2<T> = this

    /** Loads the URL into the disk cache, on the calling thread. */
    fun C(target: PreloadingTarget, options: m_2<T>) {
        val url = options.url!!
        val key = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        val dir = File(context.cacheDir, DISK_CACHE_DIR)
        dir.mkdirs()
        URL(url).openStream().use { input -> File(dir, key).outputStream().use { input.copyTo(it) } }
    }
}
