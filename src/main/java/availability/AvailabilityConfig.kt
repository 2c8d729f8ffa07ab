/*
 * Minimum Play services version to require, taken from the library's own version constant.
 */
package availability

import com.google.android.gms.common.GoogleApiAvailabilityLight

object AvailabilityConfig {
    @JvmField
    val requiredVersion = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE
}
