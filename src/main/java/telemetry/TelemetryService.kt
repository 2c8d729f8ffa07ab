/*
 * Get a Parcel from zaa, fill it, then send it through zad.
 */
package telemetry

import android.os.Parcel

interface TelemetryService {
    /** A parcel for the call. */
    fun zaa(): Parcel

    /** Sends [parcel] as call [code]. */
    fun zad(code: Int, parcel: Parcel)
}
