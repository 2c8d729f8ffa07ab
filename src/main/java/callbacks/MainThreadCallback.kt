/*
 * Returning false lets each message fall through to the Handler's own handleMessage.
 */
package callbacks

import android.os.Handler
import android.os.Message

/** The main-thread callback of a holder; it handles no message itself. */
class MainThreadCallback(@JvmField val holder: Any, @JvmField val kind: Int) : Handler.Callback {
    override fun handleMessage(msg: Message): Boolean = false
}
