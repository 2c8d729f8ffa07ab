// Stand-in for the image loader's entry (Glide's singleton), only the part that
// DomainRouteFetcher.preloadSplash calls; m_2 does the loading.
package com.bumptech.glide

import android.content.Context

class b_2 private constructor() {

    companion object {
        private var glide: b_2? = null

        @JvmStatic
        @Synchronized
        fun a(context: Context): b_2 = glide ?: b_2().also { glide = it }
    }

    @JvmField
    val e = RequestManagerRetriever(this)

    class RequestManagerRetriever(private val glide: b_2) {
        fun b(context: Context) = RequestManager(glide, context.applicationContext)
    }

    class RequestManager(@JvmField val a: b_2, @JvmField val b: Context)
}
