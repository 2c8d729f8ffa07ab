/*
 * Handler bound to the given looper, adding no behavior of its own.
 */
package handler

import android.os.Handler
import android.os.Looper

class MainHandler(looper: Looper) : Handler(looper)
