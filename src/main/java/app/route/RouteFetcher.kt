/*
 * Runs one prepared Retrofit route call synchronously when get() is invoked and returns the parsed
 * RouteResult or null. Kind 0 keeps the body only while its route list still contains this route's
 * domain. Any other kind takes the backup route body as it comes. Exceptions inside the call are
 * caught and logged, so the caller sees only null.
 */
package app.route

import java.text.MessageFormat
import logging.AppLog
import logging.EventLog
import model.DomainRoute
import model.RouteList
import model.RouteResult
import retrofit2.Call
import supply.Provider

class RouteFetcher(
    fetcher: DomainRouteFetcher,
    @JvmField val call: Call<RouteResult<RouteList>>,
    @JvmField val route: DomainRoute,
    @JvmField val kind: Int
) : Provider<Any?> {
    // Kind 0 tests a domain route, other kinds fetch the backup route
    override fun get(): Any? {
        return if (kind == 0) {
            domainRouteRequest()
        } else {
            backupRouteRequest()
        }
    }

    private fun domainRouteRequest(): RouteResult<RouteList>? {
        var resultBody: RouteResult<RouteList>? = null
        try {
            // execute() blocks the calling thread, and a Retrofit Call runs only once, so a second
            // get() on the same fetcher throws inside the try and returns null.
            val response = call.execute()
            if (!response.isSuccessful) {
                val errorMessage = MessageFormat.format(
                    "Domain route test failed: {0}, response: {1}",
                    route.domain, DomainRouteFetcher.describeResponse(response)
                )
                AppLog.warn(errorMessage)
                EventLog.record(errorMessage)
            }
            // For a non-2xx status Retrofit gives a null body, so after the warning nothing is
            // kept and null is returned.
            val result = response.body()
            if (result != null) {
                // A missing route list or domain throws NullPointerException here, and the catch
                // turns it into a logged null result.
                val routes = result.routeList!!.routes
                if (DomainRouteFetcher.containsDomain(route.domain!!, routes)) {
                    resultBody = result
                } else {
                    val errorMessage = MessageFormat.format(
                        "Domain: {0} already be removed from domainRoute",
                        route.domain
                    );
                    EventLog.record(errorMessage);
                    resultBody = null;
                }
            }
        } catch (ex: Exception) {
            val msg = "Domain route failed: " + route.domain
            AppLog.error(msg, ex)
        }
        return resultBody
    }

    /**
     * Unlike the domain test, this returns the body without checking for the domain, and it also
     * records exceptions in EventLog.
     */
    private fun backupRouteRequest(): RouteResult<RouteList>? {
        var result: RouteResult<RouteList>? = null
        try {
            val response = call.execute()
            if (!response.isSuccessful) {
                val errorMessage = MessageFormat.format(
                    "Get Backup domain route failed: {0} response: {1}",
                    route.domain, DomainRouteFetcher.describeResponse(response)
                )
                AppLog.warn(errorMessage)
                EventLog.record(errorMessage)
            }
            result = response.body()
        } catch (th: Exception) {
            val errorMessage = MessageFormat.format(
                "Get Backup domain route failed: {0} reason: {1}",
                route.domain,
                th.localizedMessage
            )
            AppLog.error(errorMessage, th)
            EventLog.record(errorMessage)
            result = null
        }

        return result
    }

}
