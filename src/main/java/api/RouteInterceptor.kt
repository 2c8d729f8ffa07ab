/*
 * Pass-through OkHttp interceptor that RouteUtil adds with kind 0; intercept returns chain.proceed
 * for the untouched request.
 */
package api

import okhttp3.Interceptor
import okhttp3.Response

/** Interceptor of the route requests; [kind] 0 is the speed test. Requests pass through unchanged. */
class RouteInterceptor(@JvmField val kind: Int) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
