/*
 * Test helpers: MockWebServer shortcuts, a domain where nothing should be listening, route JSON, a
 * fake Play services install and a looper wait.
 */
package support

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.gson.Gson
import model.DomainRoute
import model.RouteList
import model.RouteResult
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/**
 * Server base URL without its trailing slash, the form normalizeDomain gives.
 */
fun MockWebServer.domain(): String = url("/").toString().removeSuffix("/")

/** Answers every request with [status] and [body]. */
fun MockWebServer.answer(status: Int, body: String) {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(status).setBody(body)
    }
}

/** The domain of a server that is no longer there. */
fun deadDomain(): String = MockWebServer().run { start(); val d = domain(); shutdown(); d }

/**
 * Uses the app's own model classes, so the JSON has the fields its Gson reads; a null splash is
 * left out.
 */
fun routesJson(vararg domains: String, splash: String? = null): String =
    Gson().toJson(RouteResult(RouteList(domains.map { d -> DomainRoute(0).apply { domain = d } }, splash)))

/** Installs the Play services package at the version the app asks for, as a device has it. */
fun installPlayServices(context: Context) {
    val info = PackageInfo()
    info.packageName = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_PACKAGE
    // Exactly the version AvailabilityChecker requires; with enabled set to true, its check
    // returns SUCCESS.
    info.longVersionCode = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE.toLong()
    info.applicationInfo = ApplicationInfo().apply { packageName = info.packageName; enabled = true }
    shadowOf(context.packageManager).installPackage(info)
}

/** Runs the main looper until [done] holds, for at most 15 s. */
fun waitFor(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!done() && System.currentTimeMillis() < deadline) {
        // The 20 ms sleep gives background threads time to post. Past the deadline it just returns
        // and leaves failure to the caller's assertions.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
