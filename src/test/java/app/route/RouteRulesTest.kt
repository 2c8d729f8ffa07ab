/*
 * Checks the small route rules on their own. It then runs RouteFetcher directly against one
 * MockWebServer and reads EventLog lines through ShadowLog to see why an answer was rejected.
 */
package app.route

import api.RouteService
import api.RouteUtil
import logging.EventLog
import model.DomainRoute
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import prod.apptest.com.AppTestApp
import prod.apptest.com.activity.X5_Activity
import retrofit2.Response
import support.answer
import support.domain
import support.routesJson
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class RouteRulesTest {
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun normalizeDomainTrimsAndAddsAMissingScheme() {
        // Spaces and the trailing slash go and a bare host gains https; an existing scheme and
        // port stay, and null gives the empty string.
        assertEquals("https://a.com", RouteUtil.normalizeDomain(" a.com/ ", true))
        assertEquals("http://a.com:81", RouteUtil.normalizeDomain("http://a.com:81", true))
        assertEquals("a.com", RouteUtil.normalizeDomain("a.com/", false))
        assertEquals("", RouteUtil.normalizeDomain(null, true))
    }

    @Test
    fun containsDomainIgnoresCaseAndSpacing() {
        // Case, spaces, scheme and trailing slash are all ignored when matching.
        val routes = listOf(DomainRoute(0).apply { domain = " HTTPS://A.com/ " })
        assertTrue(DomainRouteFetcher.containsDomain("a.com", routes))
        assertFalse(DomainRouteFetcher.containsDomain("b.com", routes))
    }

    @Test
    fun describeResponseGivesTheErrorBodyOrNothing() {
        // The text is the request URL, a space, then the error body; Response.error supplies its
        // own default request.
        assertEquals("http://localhost/ gone", DomainRouteFetcher.describeResponse(Response.error<Any>(404, "gone".toResponseBody())))
        // A successful response has no error body, so the text is empty.
        assertEquals("", DomainRouteFetcher.describeResponse(Response.success("ok")))
    }

    private fun fetch(kind: Int): Any? {
        val fetcher = DomainRouteFetcher(Robolectric.buildActivity(X5_Activity::class.java).get(), CountDownLatch(0))
        val call = RouteUtil.serviceFor(server.domain()).create(RouteService::class.java).fetchRoutes(AppTestApp.ROUTE_QUERY, AppTestApp.ROUTE_PARAMS)
        // RouteFetcher runs synchronously through get; kind 0 is the speed test and 1 the backup
        // fetch.
        return RouteFetcher(fetcher, call, DomainRoute(0).apply { domain = server.domain() }, kind).get()
    }

    private fun eventLog() = ShadowLog.getLogsForTag(EventLog.TAG).map { it.msg }

    @Test
    fun speedTestKeepsOnlyAnAnswerThatStillListsItsDomain() {
        server.answer(200, routesJson(server.domain()))
        assertNotNull(fetch(0))

        server.answer(200, routesJson("https://other.com"))
        // A list that no longer names the server gives null and logs its removal.
        assertNull(fetch(0))
        assertEquals(listOf("Domain: ${server.domain()} already be removed from domainRoute"), eventLog())
    }

    @Test
    fun backupFetchRecordsAFailedStatus() {
        server.answer(500, "down")
        // A 500 gives null and one EventLog line naming the server; the text after "response: "
        // varies.
        assertNull(fetch(1))
        assertTrue(eventLog().single().startsWith("Get Backup domain route failed: ${server.domain()} response: "))
    }
}
