/*
 * Robolectric tests of DomainRouteFetcher and SingleDomainFetcher against live MockWebServer
 * instances. Each test seeds stored routes and system-property domains, runs the fetch on the test
 * thread, and then checks the returned DeviceInfo, the preferences written and the toasts posted.
 * tearDown shuts every collected server and clears the domain properties, which are JVM-wide and
 * would otherwise leak into later tests.
 */
package app.route

import android.os.Looper
import com.bumptech.glide.m_2
import java.io.File
import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import model.DomainRoute
import prod.apptest.com.AppTestApp
import prod.apptest.com.activity.X5_Activity
import support.answer
import support.deadDomain
import support.domain
import support.installPlayServices
import support.routesJson

@RunWith(RobolectricTestRunner::class)
class DomainRouteFetcherTest {
    private val servers = ArrayList<MockWebServer>()
    /**
     * Built without setup, so onCreate never runs and no lookup starts on its own.
     */
    private val activity = Robolectric.buildActivity(X5_Activity::class.java).get()
    private val preferences get() = AppTestApp.instance.preferences!!

    @After
    fun tearDown() {
        servers.forEach { it.shutdown() }
        listOf("apptest.domains", "apptest.backupDomains", "apptest.excludedDomains").forEach { System.clearProperty(it) }
    }

    private fun server(): MockWebServer = MockWebServer().also { it.start(); servers.add(it) }

    private fun fetcher(vararg stored: String): DomainRouteFetcher {
        // With no domains given nothing is saved, which leaves the fresh-install state.
        if (stored.isNotEmpty()) {
            AppTestApp.instance.saveRoutes(stored.map { d -> DomainRoute(0).apply { domain = d } })
        }
        return DomainRouteFetcher(activity, CountDownLatch(0))
    }

    private fun storedDomains() = preferences.getString(AppTestApp.ROUTE_LIST_KEY, "")!!

    @Test
    fun speedTestPicksTheRouteThatAnswersAndSkipsExcludedOnes() {
        val live = server()
        val excluded = server()
        val dead = deadDomain()
        // live's answer still names live, so it passes the speed test; nothing listens at dead.
        live.answer(200, routesJson(dead, live.domain()))
        excluded.answer(200, routesJson(excluded.domain()))
        // Excluded by property, so that server must get no request even though it is stored.
        System.setProperty("apptest.excludedDomains", excluded.domain())

        val info = fetcher(dead, live.domain(), excluded.domain()).fetchDomainRoute()

        assertEquals(live.domain(), info.deviceId)
        assertEquals(live.domain(), AppTestApp.instance.currentDomain())
        // The stored list becomes live's answer, in its order, and a positive test time shows the
        // domain was saved as speed-tested.
        assertEquals("[{\"domain\":\"$dead\"},{\"domain\":\"${live.domain()}\"}]", storedDomains())
        assertTrue(preferences.getLong(AppTestApp.LAST_TEST_TIME_KEY, -1L) > 0)
        assertEquals(0, excluded.requestCount)
    }

    @Test
    fun lastDomainIsKeptWhileListedAndDroppedWithAToastOtherwise() {
        val last = server()
        last.answer(200, routesJson(last.domain()))
        AppTestApp.instance.saveDomain(last.domain(), true)
        // Just tested and still listed, the last domain is kept after one request.
        assertEquals(last.domain(), fetcher(last.domain()).selectDomain(true))
        assertEquals(1, last.requestCount)

        val other = server()
        other.answer(200, routesJson(other.domain()))
        // last now answers without itself, so it is dropped with a toast and other is chosen.
        last.answer(200, routesJson(other.domain()))
        AppTestApp.instance.saveDomain(last.domain(), true)
        assertEquals(other.domain(), fetcher(other.domain()).selectDomain(true))
        // Toasts are posted to the main looper, which must be idled before ShadowToast sees them.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("already be removed from domainRoute"))
    }

    @Test
    fun backupDomainsGiveANewListThatIsRetestedOnce() {
        val backup = server()
        val fresh = server()
        backup.answer(200, routesJson(fresh.domain()))
        fresh.answer(200, routesJson(fresh.domain()))
        // The first backup is dead; the second hands out a list naming fresh, which is then tested
        // and stored.
        System.setProperty("apptest.backupDomains", "${deadDomain()}, ${backup.domain()}")

        assertEquals(fresh.domain(), fetcher(deadDomain()).fetchDomainRoute().deviceId)
        assertEquals("[{\"domain\":\"${fresh.domain()}\"}]", storedDomains())
    }

    @Test
    fun nothingAnsweringGivesToastsAndNA() {
        // With nothing stored, selectDomain gives null and toasts that the route list is empty.
        assertNull(fetcher().selectDomain(true))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.showedToast("Domain route empty"))

        System.setProperty("apptest.backupDomains", deadDomain())
        // With the stored and backup domains both dead, deviceId falls back to "NA".
        assertEquals("NA", fetcher(deadDomain()).fetchDomainRoute().deviceId)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.showedToast("backup domain get domain route is empty"))
    }

    @Test
    fun freshInstallSeedsTheRoutesFromTheBuiltInDomains() {
        val live = server()
        live.answer(200, routesJson(live.domain()))
        // The trailing " ," must yield no extra domain, so only live is tried, and only once.
        System.setProperty("apptest.domains", "${live.domain()} ,")

        assertEquals(live.domain(), fetcher().fetchDomainRoute().deviceId)
        assertEquals(1, live.requestCount)
    }

    @Test
    fun singleDomainFetchGivesTheNormalizedDomain() {
        System.setProperty("apptest.domains", " http://app.apptesting.com/ ")
        assertEquals("http://app.apptesting.com", SingleDomainFetcher(activity, CountDownLatch(0)).fetchDomain().deviceId)
    }

    @Test
    fun deviceInfoAddsTheGaidOnlyWithPlayServices() {
        val fetcher = fetcher()
        // Without Play services there is no gaid, and an empty domain gives "NA" as deviceId.
        assertNull(fetcher.resolveDeviceInfo("https://a.com").gaid)
        assertEquals("NA", fetcher.resolveDeviceInfo("").deviceId)

        installPlayServices(activity)
        // With Play services the fetched gaid is also cached in preferences, and a cached one is
        // returned instead of a new one.
        val gaid = fetcher.resolveDeviceInfo("https://a.com").gaid!!
        assertEquals(gaid, AppTestApp.instance.cachedGaid())
        preferences.edit().putString("gaid_" + AppTestApp.keySuffix, "cached").apply()
        assertEquals("cached", fetcher.resolveDeviceInfo("https://a.com").gaid)
    }

    @Test
    fun splashUrlIsSavedAndTheImageLandsInTheDiskCache() {
        val live = server()
        val image = byteArrayOf(1, 2, 3)
        // One server serves both the route list, whose splash URL points back at it, and the
        // image.
        live.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (request.path == "/splash.png") {
                MockResponse().setBody(Buffer().write(image))
            } else {
                MockResponse().setBody(routesJson(live.domain(), splash = live.domain() + "/splash.png"))
            }
        }

        fetcher(live.domain()).fetchDomainRoute()

        assertEquals(live.domain() + "/splash.png", preferences.getString("SPLASH_URL", null))
        // The image bytes land unchanged as the only file in the m_2.DISK_CACHE_DIR folder under
        // cacheDir.
        val cached = File(activity.cacheDir, m_2.DISK_CACHE_DIR).listFiles()!!
        assertArrayEquals(image, cached.single().readBytes())
    }
}
