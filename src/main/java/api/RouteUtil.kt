/*
 * Builds route-call clients. normalizeDomain puts a configured domain into one form, and
 * serviceFor makes that form the Retrofit base URL. Requests go over OkHttp with a 3 s connect
 * timeout and 5 s read and write timeouts, and replies are parsed with lenient Gson.
 */
package api

import java.util.concurrent.TimeUnit
import json.ConverterBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RouteUtil {

    companion object {
        /** Trims the domain and its trailing '/', and adds "https://" when [withScheme] and it has no scheme. */
        @JvmStatic
        fun normalizeDomain(domain: String?, withScheme: Boolean): String {
            // Null gives the empty string; trimEnd removes every trailing slash, so " host// "
            // becomes "host".
            val trimmed = domain?.trim()?.trimEnd('/') ?: return ""
            return if (withScheme && trimmed.isNotEmpty() && !trimmed.contains("://")) "https://$trimmed" else trimmed
        }

        /** The route service of [domain], built like the last-domain test in DomainRouteFetcher. */
        @JvmStatic
        fun serviceFor(domain: String): Retrofit {
            val converterBuilder = ConverterBuilder()
            converterBuilder.mode = 1
            val clientBuilder = OkHttpClient.Builder()
                .addInterceptor(RouteInterceptor(0))
                .connectTimeout(3L, TimeUnit.SECONDS)
                .readTimeout(5L, TimeUnit.SECONDS)
                .writeTimeout(5L, TimeUnit.SECONDS)
            val apiBuilder = Retrofit.Builder()
            // Retrofit rejects a base URL without a trailing '/', and normalizeDomain has just
            // removed it.
            apiBuilder.baseUrl("${normalizeDomain(domain, true)}/")
            apiBuilder.addConverterFactory(GsonConverterFactory.create(converterBuilder.create()))
            apiBuilder.client(clientBuilder.build())
            return apiBuilder.build()
        }
    }
}
