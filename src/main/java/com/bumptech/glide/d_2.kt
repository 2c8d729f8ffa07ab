package com.bumptech.glide

/** Text checks. */
object d_2 {
    /** True when [s] is null or empty. */
    @JvmStatic
    fun u(s: CharSequence?): Boolean = s.isNullOrEmpty()

    /** True when [s] has text. */
    @JvmStatic
    fun y(s: CharSequence?): Boolean = !s.isNullOrEmpty()
}
