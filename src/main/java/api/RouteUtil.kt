package api

import client.HttpClientFactory
import converter.JsonConverterFactory
import factory.Listener
import http.ApiBuilder
import java.util.concurrent.TimeUnit
import json.ConverterBuilder

class RouteUtil {

    companion object {
        /** Trims the domain and its trailing '/', and adds "https://" when [withScheme] and it has no scheme. */
        @JvmStatic
        fun normalizeDomain(domain: String?, withScheme: Boolean): String {
            val trimmed = domain?.trim()?.trimEnd('/') ?: return ""
            return if (withScheme && trimmed.isNotEmpty() && !trimmed.contains("://")) "https://$trimmed" else trimmed
        }

        /** The route service of [domain], built like the last-domain test in DomainRouteFetcher. */
        @JvmStatic
        fun serviceFor(domain: String): Listener {
            val converterBuilder = ConverterBuilder()
            converterBuilder.mode = 1
            val clientBuilder = HttpClientFactory.newBuilder()
                .addInterceptor(RouteInterceptor(0))
                .connectTimeout(3L, TimeUnit.SECONDS)
                .readTimeout(5L, TimeUnit.SECONDS)
                .writeTimeout(5L, TimeUnit.SECONDS)
            val apiBuilder = ApiBuilder()
            apiBuilder.baseUrl("${normalizeDomain(domain, true)}/")
            apiBuilder.converterFactories.add(JsonConverterFactory(converterBuilder.create()))
            apiBuilder.client = clientBuilder.build()
            return apiBuilder.build()
        }
    }
}
