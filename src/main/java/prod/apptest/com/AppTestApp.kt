/*
 * Application that stores itself in instance on creation and opens the private "apptest"
 * preferences. Those preferences keep the route list as Gson JSON, the chosen domain, its last
 * speed-test time and the cached gaid. Domain settings are system properties, read afresh on each
 * access. preferences is null until onCreate runs, so every accessor here throws a
 * NullPointerException if it is called earlier.
 */
package prod.apptest.com

import android.app.Application
import android.content.SharedPreferences
import api.RouteUtil
import com.google.gson.Gson
import model.DomainRoute

class AppTestApp : Application() {

    companion object {
        lateinit var instance: AppTestApp

        const val ROUTE_LIST_KEY = "ROUTE_LIST"
        const val LAST_DOMAIN_KEY = "LAST_DOMAIN"
        const val LAST_TEST_TIME_KEY = "LAST_TEST_TIME"
        const val keySuffix = "apptest"
        const val ROUTE_QUERY = "domain/route"
        @JvmField
        val ROUTE_PARAMS = mapOf("app" to "prod.apptest.com")

        // The domains are settings (system properties), read on each use so that a run can point
        // them at this machine. The defaults are the route server stand-in (stubs/RouteServer.java).
        @JvmStatic
        val DEFAULT_DOMAINS: String get() = System.getProperty("apptest.domains", "http://localhost:8081, http://localhost:8082")
        @JvmStatic
        val BACKUP_DOMAINS: String get() = System.getProperty("apptest.backupDomains", "http://localhost:8083")
        /**
         * Comma-separated; blank pieces are dropped and the rest are normalized, with an https
         * scheme added where it is missing, so an unset property gives an empty list.
         */
        @JvmStatic
        val EXCLUDED_DOMAINS: List<String> get() = System.getProperty("apptest.excludedDomains", "")
            .split(',').filter { it.isNotBlank() }.map { RouteUtil.normalizeDomain(it, true) }
    }

    var preferences: SharedPreferences? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        preferences = getSharedPreferences("apptest", MODE_PRIVATE)
    }

    /**
     * The key is "gaid_" plus keySuffix; an unset value reads as the empty string, not null.
     */
    fun cachedGaid(): String? = preferences!!.getString("gaid_$keySuffix", "")

    fun currentDomain(): String? = preferences!!.getString(LAST_DOMAIN_KEY, "")

    fun saveRoutes(routes: List<DomainRoute>) {
        preferences!!.edit().putString(ROUTE_LIST_KEY, Gson().toJson(routes)).apply()
    }

    /** Stores the domain and, when it passed a speed test, the test time that starts its 24 h window. */
    fun saveDomain(domain: String, tested: Boolean) {
        val editor = preferences!!.edit().putString(LAST_DOMAIN_KEY, domain)
        if (tested) {
            editor.putLong(LAST_TEST_TIME_KEY, System.currentTimeMillis())
        }
        editor.apply()
    }
}
