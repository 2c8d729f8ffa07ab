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
    @JvmField val call: Call<*>,
    @JvmField val domain: DomainRoute,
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
        val httpCall = call;
        val domainRoute = domain;
        var resultBody: RouteResult<RouteList>? = null
        try {
            // execute runs the request synchronously, so get must not be called on the main
            // thread.
            val resultA = httpCall.execute();
            // A failed status is only logged. The body is still read below.
            if (!resultA.isSuccessful) {
                val errorMessage = MessageFormat.format(
                    "Domain route test failed: {0}, response: {1}",
                    domainRoute.domain, DomainRouteFetcher.describeResponse(resultA)
                )
                AppLog.warn(errorMessage)
                EventLog.record(errorMessage)
            }
            val sub2Result = resultA.body() as RouteResult<RouteList>?;
            if (sub2Result != null) {
                val data = (sub2Result.routeList as RouteList).routes;
                // The result is kept only while its domain list still contains this domain.
                // Otherwise null is returned so the route is dropped.
                if (DomainRouteFetcher.containsDomain(domainRoute.domain!!, data)) {
                    resultBody = sub2Result
                } else {
                    val errorMessage = MessageFormat.format(
                        "Domain: {0} already be removed from domainRoute",
                        domainRoute.domain
                    );
                    EventLog.record(errorMessage);
                    resultBody = null;
                }
            }
        } catch (ex: Exception) {
            // Exceptions here are logged but, unlike the backup path, not written to EventLog.
            val msg = "Domain route failed: " + domainRoute.domain
            AppLog.error(msg, ex)
        }
        return resultBody
    }

    private fun backupRouteRequest(): RouteResult<RouteList>? {
        var call = call;
        val domainRoute = domain;
        var b: RouteResult<RouteList>? = null
        try {
            val resultA = call.execute();
            if (!resultA.isSuccessful) {
                val errorMessage = MessageFormat.format(
                    "Get Backup domain route failed: {0} response: {1}",
                    domainRoute.domain, DomainRouteFetcher.describeResponse(resultA)
                )
                AppLog.warn(errorMessage)
                EventLog.record(errorMessage)
            }
            // The body is returned whatever the response status. Null means an empty body or an
            // exception.
            b = resultA.body() as RouteResult<RouteList>?
        } catch (th: Exception) {
            val errorMessage = MessageFormat.format(
                "Get Backup domain route failed: {0} reason: {1}",
                domainRoute.domain,
                th.localizedMessage
            )
            AppLog.error(errorMessage, th)
            EventLog.record(errorMessage)
            b = null
        }

        return b
    }

}
