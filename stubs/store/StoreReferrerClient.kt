// Stand-in for the Play Store's install-referrer service: a client that answers the referrer
// it is given and records when its connection ends.
package store

import android.os.Bundle
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails

class StoreReferrerClient(private val referrer: String) : InstallReferrerClient() {
    @JvmField
    var ended = false

    /**
     * True even before startConnection, unlike the library client, which is ready only once
     * connected.
     */
    override fun isReady() = !ended

    override fun startConnection(listener: InstallReferrerStateListener) {
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK)
    }

    override fun endConnection() {
        ended = true
    }

    override fun getInstallReferrer() = ReferrerDetails(Bundle().apply { putString("install_referrer", referrer) })
}
