// Stand-in for the attribution SDK's install-referrer task: holds its client (c), takes the
// referrer (a) and finishes (d).
package com.transsion.athena.attribution

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.ReferrerDetails

class ReferrerTask(@JvmField val c: InstallReferrerClient) {
    @JvmField
    var referrer: String? = null
    @JvmField
    var finished = false

    fun d() {
        finished = true
    }

    companion object {
        @JvmStatic
        fun a(task: ReferrerTask, details: ReferrerDetails) {
            task.referrer = details.installReferrer
        }
    }
}
