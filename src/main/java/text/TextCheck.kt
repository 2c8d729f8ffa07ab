package text

/** Text checks. */
object TextCheck {
    /** True when [s] is null or empty. */
    @JvmStatic
    fun isEmpty(s: CharSequence?): Boolean = s.isNullOrEmpty()

    /** True when [s] has text. */
    @JvmStatic
    fun isNotEmpty(s: CharSequence?): Boolean = !s.isNullOrEmpty()
}
