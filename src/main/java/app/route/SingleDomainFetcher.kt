/*
 * Resolves device info from the built-in domain string with no speed testing. fetchDomain waits on
 * the completed latch and normalizes the configured domains, passing a flag that depends on
 * whether they contain "apptesting". It then hands the result, or null, to resolveDeviceInfo.
 */
package app.route

import android.app.Activity
import android.os.Looper
import api.RouteUtil
import device.DeviceInfo
import handler.MainHandler
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import logging.AppLog
import prod.apptest.com.AppTestApp
import prod.apptest.com.activity.X5_Activity
import text.TextCheck

class SingleDomainFetcher(activity: X5_Activity, val completed: CountDownLatch) : DeviceIdResolver() {

    companion object {
        @JvmField
        val executor: ExecutorService = Executors.newCachedThreadPool()
        @JvmField
        val mainHandler = MainHandler(Looper.getMainLooper())
    }

    /**
     * Null once the activity has been collected, is finishing or is destroyed.
     */
    override val activity: Activity? get() {
        val act = activityRef.get()
        return if (act != null && !act.isFinishing && !act.isDestroyed) act else null
    }
    val activityRef = WeakReference(activity)
    val backupDomains: String = AppTestApp.DEFAULT_DOMAINS

    @Throws(InterruptedException::class)
    fun fetchDomain(): DeviceInfo {
        // Blocks until the latch reaches zero, then reads the domain without any network call.
        completed.await()
        var fastDomain: String? = null

            val domain = backupDomains
            // If the configured domains contain "apptesting", the normalized value is used as is.
            // Otherwise it is kept only when it is not empty, else null reaches
            // resolveDeviceInfo.
            val hasApptest = domain.contains("apptesting")
            val normalized = RouteUtil.normalizeDomain(domain, hasApptest)
            if (!hasApptest) {
                if (TextCheck.isNotEmpty(normalized)) {
                    fastDomain = normalized
                    AppLog.debug("Fast domain: {}", fastDomain)
                }
            } else {
                fastDomain = normalized
            }
        return resolveDeviceInfo(fastDomain)
    }
}
