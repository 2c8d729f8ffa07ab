/*
 * End-to-end launch: the configured domains are a dead one and a live MockWebServer, and
 * X5_Activity must load and store the live one.
 */
package prod.apptest.com

import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prod.apptest.com.activity.X5_Activity
import support.answer
import support.deadDomain
import support.domain
import support.routesJson
import support.waitFor

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = MockWebServer()

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("apptest.domains")
    }

    @Test
    fun launchLoadsTheDomainThatAnswers() {
        val dead = deadDomain()
        server.answer(200, routesJson(dead, server.domain()))
        // Two domains send the activity to DomainRouteFetcher rather than SingleDomainFetcher.
        System.setProperty("apptest.domains", "$dead, ${server.domain()}")

        val activity = Robolectric.buildActivity(X5_Activity::class.java).setup().get()
        // The lookup runs on a background executor and its result is posted through a handler, so
        // waitFor keeps idling the main looper until a URL loads.
        waitFor { shadowOf(activity.webView).lastLoadedUrl != null }

        assertEquals(server.domain(), shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(server.domain(), AppTestApp.instance.currentDomain())
    }

}
