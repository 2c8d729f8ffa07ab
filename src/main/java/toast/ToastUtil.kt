/*
 * Posts a short toast to the main looper with the application as context, so AppTestApp.onCreate
 * must have set instance first.
 */
package toast

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import prod.apptest.com.AppTestApp

object ToastUtil {
    /** Shows [msg] on the main thread, from any thread. */
    @JvmStatic
    fun show(msg: String) {
        Handler(Looper.getMainLooper()).post { Toast.makeText(AppTestApp.instance, msg, Toast.LENGTH_SHORT).show() }
    }
}
