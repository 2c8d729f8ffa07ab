// Stand-in for the Play services advertising-id client: one plain id per device (this process).
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    private val deviceId = UUID.randomUUID().toString()

    class Info(val id: String)

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context?): Info = Info(deviceId)
}
