package http

import java.util.concurrent.CompletableFuture
import retrofit2.Call
import retrofit2.Response

typealias HttpCall = Call<*>

typealias TaskResult = Response<*>

typealias CompletableCallback = CompletableFuture<Any?>
