package app.route

import android.app.Activity
import availability.AvailabilityChecker
import availability.AvailabilityConfig
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import device.DeviceInfo
import java.util.Objects
import prod.apptest.com.AppTestApp
import text.TextCheck

/**
 * 设备标识解析工具类。
 * 获取 GAID（Google Advertising ID），并与传入的设备标识一起返回。
 * 需要一个 Activity 用于获取广告标识信息。
 */
abstract class DeviceIdResolver {

    abstract val activity: Activity?

    /**
     * 获取设备的 DeviceId 和 GAID。
     * @param androidId 设备标识，为空时记为 "NA"
     * @return 包含 DeviceId 和 GAID 的 DeviceInfo 对象
     */
    fun resolveDeviceInfo(androidId: String?): DeviceInfo {
        val deviceInfo = DeviceInfo()
        // The device id becomes "NA" when androidId is null or empty.
        deviceInfo.deviceId = if (TextCheck.isEmpty(androidId)) "NA" else androidId
        try {
            // If the availability check fails or throws, the result carries only the device id and
            // gaid stays unset.
            if (AvailabilityChecker.instance.check(activity, AvailabilityConfig.requiredVersion) != ConnectionResult.SUCCESS) {
                return deviceInfo
            }
        } catch (e: Exception) {
            return deviceInfo
        }
        // A cached GAID is used as is. Otherwise it is fetched and stored under "gaid_" plus
        // keySuffix.
        if (TextCheck.isEmpty(AppTestApp.instance.cachedGaid())) {
            try {
                val activity = activity
                Objects.requireNonNull(activity)
                // This call blocks, and the Play services client rejects calls made on the main
                // thread.
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity)
                // "0" is stored and cached when the returned id is null or empty.
                var gaId = "0"
                if (TextCheck.isNotEmpty(adInfo.id)) {
                    gaId = adInfo.id
                }
                deviceInfo.gaid = gaId
                AppTestApp.instance.preferences!!.edit().putString("gaid_" + AppTestApp.keySuffix, gaId).apply()
            } catch (e: Exception) {
                // The GAID stays unset when the advertising id is unavailable
            }
        } else {
            deviceInfo.gaid = AppTestApp.instance.cachedGaid()
        }
        return deviceInfo
    }
}
