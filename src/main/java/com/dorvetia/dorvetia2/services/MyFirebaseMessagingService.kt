/*
 * Handles incoming Firebase messages on top of Parse's FCM service. onMessageReceived looks at the
 * raw "data" field. Payloads whose text contains "alert" go to Parse's PushRouter. Other data
 * payloads become a local notification through showNotification. Messages with no data become a
 * minimal Parse push built from the notification body and the current UTC time. A data string that
 * is not valid JSON drops the message silently. onNewToken registers each new token with both
 * Parse and Zendesk Chat.
 */
package com.dorvetia.dorvetia2.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.dorvetia.dorvetia2.DorvetiaApplication
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.views.splash.SplashActivity
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import com.parse.PushRouter
import com.parse.fcm.ParseFCM
import com.parse.fcm.ParseFirebaseMessagingService
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject
import zendesk.chat.Chat

class MyFirebaseMessagingService : ParseFirebaseMessagingService() {

    /**
     * Every error in here is caught and printed, so a failure means no notification is shown.
     */
    private fun showNotification(remoteMessage: RemoteMessage) {
        try {
            val title = remoteMessage.notification?.title
            var body = remoteMessage.notification?.body

            try {
                // Without a notification body, the text is taken from the data payload.
                if (body.isNullOrEmpty()) {
                    // The "alert" check below looks at the outer data map, not at this parsed
                    // JSON.
                    val data = JsonParser().parse(remoteMessage.data["data"])
                    body = if (remoteMessage.data.containsKey("alert")) {
                        remoteMessage.data["alert"]
                    } else {
                        if (data.asJsonObject.has("message")) {
                            // For example, data {"author":"X","message":"ok"} gives "X replied:
                            // ok". If "message" is present but "author" is missing, this line
                            // throws. The catch absorbs it and body keeps its old value.
                            val author = data.asJsonObject.get("author").asString
                            val message = data.asJsonObject.get("message").asString
                            "$author replied: $message"
                        } else body
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            DorvetiaApplication.instance.let {
                val intent = Intent(it, SplashActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // With request code 0 and FLAG_ONE_SHOT, the tap intent can fire once. Tapping
                // opens SplashActivity in a fresh task.
                val pendingIntent = PendingIntent.getActivity(it, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

                val channelId: String = it.getString(R.string.default_notification_channel_id)
                val defaultSoundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val builder: NotificationCompat.Builder = NotificationCompat.Builder(it, channelId)

                builder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
                builder.setSmallIcon(R.drawable.push_icon)
                builder.setContentTitle(title)
                builder.setContentText(body)
                builder.setAutoCancel(true)
                builder.setSound(defaultSoundUri)
                builder.setContentIntent(pendingIntent)

                val notificationManager: NotificationManager = it.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager // Since android Oreo notification channel is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel whose id already exists leaves it as it is, so this can
                    // run for every message.
                    val channel = NotificationChannel(channelId, it.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
                    notificationManager.createNotificationChannel(channel)
                }

                // The fixed id 0 means each new notification replaces the one before it.
                notificationManager.notify(0, builder.build())
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        remoteMessage.apply {
            val pushId = data["push_id"]
            val time = data["time"]
            val dataString = data["data"]
            val channel = data["channel"]
            // The return in the catch is a non-local return from onMessageReceived, which apply
            // being inline allows.
            val jsonInner = if (dataString != null) {
                try {
                    JSONObject(dataString)
                } catch (e: JSONException) {
                    return // If we fail to unpack the string, swallow the error.
                }

            } else null

            // This is a substring test on the raw JSON. "alert" anywhere in it, as a key or inside
            // a value, sends the push to PushRouter.
            if (dataString != null && dataString.contains("alert")) {
                PushRouter.getInstance().handlePush(pushId, time, channel, jsonInner)
            } else if (dataString != null) {
                showNotification(remoteMessage)
            } else {
                // the data object is missing, let's create an object with only the alertString
                val oldPush = JSONObject().apply {
                    // If there is no notification or no body, putting null leaves the key out, so
                    // the push carries no alert. The push is then routed with the sender id from
                    // as its id.
                    this.put("alert", notification?.body)
                }
                // Locale.ENGLISH keeps the digits ASCII whatever the device locale; the time is UTC, as its 'Z' says.
                PushRouter.getInstance().handlePush(from, SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(DorvetiaUtils.getCurrentDate()), channel, oldPush)
            }
        }
    }

    override fun onNewToken(token: String) {
        // Zendesk registration is skipped if Chat has no providers yet.
        ParseFCM.register(token)
        Chat.INSTANCE.providers()?.pushNotificationsProvider()?.registerPushToken(token)
    }
}
