// Stand-in for com.parse.fcm.ParseFirebaseMessagingService from the Parse community FCM module
// (JitPack only, not on Maven Central). A FirebaseMessagingService that registers new tokens with
// Parse and hands Parse push payloads to Parse's PushRouter; subclasses may override both.
package com.parse.fcm

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.parse.PushRouter
import org.json.JSONException
import org.json.JSONObject

open class ParseFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        ParseFCM.register(token)
    }

    /**
     * A Parse push carries push_id, time, channel and a JSON "data" string; they go to PushRouter,
     * which shows the notification or broadcasts it as Parse does for its own pushes.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val data = remoteMessage.data
        val dataString = data["data"]
        val json = if (dataString == null) null else try {
            JSONObject(dataString)
        } catch (e: JSONException) {
            Log.w("ParseFCM", "Push data is not JSON, dropped", e)
            return
        }
        PushRouter.getInstance().handlePush(data["push_id"], data["time"], data["channel"], json)
    }
}
