/*
 * Logs each event at warning level under its own tag, which RouteRulesTest reads back.
 */
package logging

import android.util.Log

object EventLog {
    const val TAG = "EventLog"

    @JvmStatic
    fun record(event: String) {
        Log.w(TAG, event)
    }
}
