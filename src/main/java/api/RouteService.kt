/*
 * Retrofit GET to the given URL plus a query map, parsed into a RouteResult of RouteList.
 */
package api

import model.RouteList
import model.RouteResult
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface RouteService {
    @GET
    fun fetchRoutes(@Url query: String, @QueryMap params: Map<String, String>): Call<RouteResult<RouteList>>
}
