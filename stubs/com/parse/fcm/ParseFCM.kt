// Stand-in for com.parse.fcm.ParseFCM from the Parse community FCM module (JitPack only, not on
// Maven Central). Hands a Firebase Cloud Messaging token to the current ParseInstallation.
package com.parse.fcm

import android.util.Log
import com.parse.ParseInstallation

object ParseFCM {

    /** Parse Server sends Android pushes through FCM for installations of this push type. */
    private const val PUSH_TYPE = "gcm"

    /**
     * Stores the token and push type on the current installation and saves it in the background,
     * so the server can address pushes to this device.
     */
    @JvmStatic
    fun register(token: String) {
        val installation = ParseInstallation.getCurrentInstallation()
        if (token == installation.deviceToken && PUSH_TYPE == installation.pushType) return
        installation.deviceToken = token
        installation.pushType = PUSH_TYPE
        installation.saveInBackground { e ->
            if (e != null) Log.w("ParseFCM", "Saving the FCM token failed", e)
        }
    }
}
