package com.bumptech.glide

import android.util.Log

/** The app's logger. */
object c_2 {
    const val TAG = "AppTest"

    @JvmStatic
    fun i(msg: String) {
        Log.i(TAG, msg)
    }

    @JvmStatic
    fun x(msg: String) {
        Log.d(TAG, msg)
    }

    /** Logs [format] with its "{}" replaced by [arg]. */
    @JvmStatic
    fun y(format: String, arg: Any?) {
        Log.d(TAG, format.replace("{}", arg.toString()))
    }

    @JvmStatic
    fun k(msg: String) {
        Log.w(TAG, msg)
    }

    @JvmStatic
    fun l(msg: String, e: Throwable) {
        Log.e(TAG, msg, e)
    }

    @JvmStatic
    fun G(e: Throwable) {
        Log.e(TAG, e.message, e)
    }
}
