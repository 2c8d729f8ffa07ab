// Stand-in for the image loader's argument checks.
package check

object Checks {
    @JvmStatic
    fun <T> checkNotNull(arg: T?, message: String): T = arg ?: throw NullPointerException(message)
}
