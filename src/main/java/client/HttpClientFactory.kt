package client

import okhttp3.OkHttpClient

object HttpClientFactory {
    @JvmStatic
    fun newBuilder(): OkHttpClient.Builder = OkHttpClient.Builder()
}
