/*
 * Binds a fixed list of strings to rows inflated from list_item_notification, one row per string
 * in list order. A single listener receives every tap. The adapter keeps no selection state, so
 * the caller decides what a picked string means.
 */
package com.dorvetia.dorvetia2.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView

/**
 * One text row per item, for the pick lists of dialog_notification. A tap reports the row's text.
 */
class NotificationAdapter(
    private val items: List<String>,
    private val listener: NotificationSelectListener
) : RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {

    interface NotificationSelectListener {
        fun onItemSelected(item: String)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        return NotificationViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_notification, parent, false)
        )
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * It is an inner class so that each holder can reach the adapter's listener without being
     * given it.
     */
    inner class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textView = itemView.findViewById<DorvetiaTextView>(R.id.textViewNotificationItem)

        fun bind(item: String) {
            textView.text = item
            // The click listener is set again on every bind, so a recycled row reports the string
            // it shows now, not the one it first held.
            itemView.setOnClickListener {
                listener.onItemSelected(item)
            }
        }
    }
}
