/*
 * Looks up the Play services package info and maps what it finds to a ConnectionResult code; the
 * companion holds one shared instance.
 */
package availability

import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight

/** Tells whether the Play services package is installed, enabled and at least at a version. */
class AvailabilityChecker {

    companion object {
        @JvmField
        val instance = AvailabilityChecker()
    }

    fun check(context: Context?, version: Int): Int {
        val info = try {
            context!!.packageManager.getPackageInfo(GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_PACKAGE, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return ConnectionResult.SERVICE_MISSING
        }
        // Version is tested before the enabled flag, so an old and disabled package reports
        // SERVICE_VERSION_UPDATE_REQUIRED; a null applicationInfo counts as enabled.
        return when {
            info.longVersionCode < version -> ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
            info.applicationInfo?.enabled == false -> ConnectionResult.SERVICE_DISABLED
            else -> ConnectionResult.SUCCESS
        }
    }
}
