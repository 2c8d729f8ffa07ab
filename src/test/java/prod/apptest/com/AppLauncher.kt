/*
 * Runs a full launch under Robolectric and prints what happened. Play services is installed and
 * X5_Activity is set up, then the main looper is idled for up to 15 s until the WebView loads a
 * URL. After that it prints the URL, the toasts, the stored domain, the routes and the gaid. It
 * asserts nothing, and the domains come from AppTestApp's system properties.
 */
package prod.apptest.com

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import prod.apptest.com.activity.X5_Activity
import support.installPlayServices
import support.waitFor

/** Launches the app under Robolectric against the configured domains and prints what it did (see README). */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        installPlayServices(AppTestApp.instance)
        val activity = Robolectric.buildActivity(X5_Activity::class.java).setup().get()
        waitFor { shadowOf(activity.webView).lastLoadedUrl != null }
        val preferences = AppTestApp.instance.preferences!!
        println("Loaded URL: " + shadowOf(activity.webView).lastLoadedUrl)
        println("Toasts shown: " + ShadowToast.shownToastCount() + ", latest: " + ShadowToast.getTextOfLatestToast())
        println("Stored domain: " + AppTestApp.instance.currentDomain())
        println("Stored routes: " + preferences.getString(AppTestApp.ROUTE_LIST_KEY, null))
        println("GAID: " + AppTestApp.instance.cachedGaid())
    }
}
