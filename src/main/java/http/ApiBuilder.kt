package http

import api.RouteService
import factory.Listener
import okhttp3.OkHttpClient
import retrofit2.Converter
import retrofit2.Retrofit

/** Builds the route service; [build]'s create() gives the [RouteService]. */
class ApiBuilder {
    private var baseUrl = ""
    @JvmField
    val converterFactories = ArrayList<Converter.Factory>()
    @JvmField
    var client: OkHttpClient? = null

    fun baseUrl(url: String) {
        baseUrl = url
    }

    fun build(): Listener {
        val builder = Retrofit.Builder().baseUrl(baseUrl).client(client!!)
        converterFactories.forEach { builder.addConverterFactory(it) }
        val retrofit = builder.build()
        return Listener { retrofit.create(RouteService::class.java) }
    }
}
