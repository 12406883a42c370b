package com.dorvetia.dorvetia2.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.views.splash.SplashActivity
import org.json.JSONException
import org.json.JSONObject

/**
 * Shows the Parse pushes that MyFirebaseMessagingService hands to PushRouter, which broadcasts
 * them as com.parse.push.intent.RECEIVE. Parse's own receiver builds its notification with the
 * old support library, which the app does not have. A tap restarts the app from the splash
 * screen, as MyFirebaseMessagingService's own notifications do.
 */
class ParsePushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val alert = try {
            JSONObject(intent.getStringExtra("com.parse.Data") ?: return).optString("alert")
        } catch (e: JSONException) {
            return
        }
        val open = Intent(context, SplashActivity::class.java)
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val pendingIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

        val channelId = context.getString(R.string.default_notification_channel_id)
        val builder = NotificationCompat.Builder(context, channelId)
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(alert))
        builder.setSmallIcon(R.drawable.push_icon)
        builder.setContentTitle(context.getString(R.string.app_name))
        builder.setContentText(alert)
        builder.setAutoCancel(true)
        builder.setContentIntent(pendingIntent)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        notificationManager.notify(0, builder.build())
    }
}
