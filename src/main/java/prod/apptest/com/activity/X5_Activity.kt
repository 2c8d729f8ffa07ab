/*
 * Starts the domain lookup on the fetcher's background executor, creates the WebView, then counts
 * the latch down. The lookup's DeviceInfo is posted through the fetcher's main handler, and its
 * deviceId is loaded as the page.
 */
package prod.apptest.com.activity

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.webkit.WebView
import app.route.DomainRouteFetcher
import app.route.SingleDomainFetcher
import device.DeviceInfo
import java.util.concurrent.CountDownLatch
import java.util.regex.Pattern
import prod.apptest.com.AppTestApp

/** The launcher screen: picks a domain off the main thread and loads it in its WebView. */
class X5_Activity : Activity() {

    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val completed = CountDownLatch(1)
        // The pattern treats a comma plus any spaces or extra commas as one separator, and split
        // drops trailing empties. So a lone domain, even "d ,", gives one piece and picks the
        // single-domain fetcher.
        if (Pattern.compile("\\s*,[,\\s]*").split(AppTestApp.DEFAULT_DOMAINS).size == 1) {
            val fetcher = SingleDomainFetcher(this, completed)
            SingleDomainFetcher.executor.execute { load(fetcher.fetchDomain(), SingleDomainFetcher.mainHandler) }
        } else {
            val fetcher = DomainRouteFetcher(this, completed)
            DomainRouteFetcher.executor.execute { load(fetcher.fetchDomainRoute(), DomainRouteFetcher.mainHandler) }
        }
        webView = WebView(this)
        setContentView(webView)
        completed.countDown()
    }

    private fun load(info: DeviceInfo, handler: Handler) {
        handler.post {
            // A deviceId of "NA" means no domain was found, so nothing is loaded.
            if (info.deviceId != "NA") {
                webView.loadUrl(info.deviceId!!)
            }
        }
    }
}
