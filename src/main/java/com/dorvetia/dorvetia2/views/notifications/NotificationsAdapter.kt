/*
 * Binds Notification objects to rows. Each holder looks up its two text views once and chooses the
 * message text at bind time.
 */
package com.dorvetia.dorvetia2.views.notifications

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.parse.ParseObject

/**
 * One row per Notification: the message in the app language (the English one when there is no
 * Arabic text) and the day it was sent.
 */
class NotificationsAdapter(private val notifications: List<ParseObject>) :
    RecyclerView.Adapter<NotificationsAdapter.NotificationViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        return NotificationViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_user_notification, parent, false)
        )
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        // Reads the caller's list by index on every bind, so changes to that list show only after
        // a notify call.
        holder.bind(notifications[position])
    }

    override fun getItemCount(): Int = notifications.size

    class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textViewMessage = itemView.findViewById<DorvetiaTextView>(R.id.textViewMessage)
        private val textViewDate = itemView.findViewById<DorvetiaTextView>(R.id.textViewDate)

        fun bind(notification: ParseObject) {
            val arabic = notification.getString("messageAr")
            // Arabic is used only for the "ar" language and a non-empty messageAr. In every other
            // case messageEn is shown, e.g. a null messageAr under "ar".
            textViewMessage.text = if (AppConfig.getLanguage() == "ar" && !arabic.isNullOrEmpty()) arabic else notification.getString("messageEn")
            // Without a createdAt the date is left empty.
            textViewDate.text = notification.createdAt?.let { DorvetiaUtils.dateFormat().format(it) }
        }
    }
}
