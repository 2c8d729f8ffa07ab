/*
 * Thin wrappers over android.util.Log that put every message under one tag.
 */
package logging

import android.util.Log

/** The app's logger. */
object AppLog {
    const val TAG = "AppTest"

    @JvmStatic
    fun info(msg: String) {
        Log.i(TAG, msg)
    }

    @JvmStatic
    fun debug(msg: String) {
        Log.d(TAG, msg)
    }

    /** Logs [format] with its "{}" replaced by [arg]. */
    @JvmStatic
    fun debug(format: String, arg: Any?) {
        // Every "{}" gets the same text, and a null arg prints as "null".
        Log.d(TAG, format.replace("{}", arg.toString()))
    }

    @JvmStatic
    fun warn(msg: String) {
        Log.w(TAG, msg)
    }

    @JvmStatic
    fun error(msg: String, e: Throwable) {
        Log.e(TAG, msg, e)
    }

    @JvmStatic
    fun error(e: Throwable) {
        Log.e(TAG, e.message, e)
    }
}
