/*
 * Rows are derived, not stored: position n is the day n days after today, and the row count is
 * TimeSlotStore.DAYS_AHEAD whatever the lists hold. Each bind filters the shared timeslots and
 * orders by day, so a row shows new data only when it is bound again after the dashboard refills
 * those lists.
 */
package com.dorvetia.dorvetia2.business.views.dashboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.business.views.availability.TimeSlotStore
import com.dorvetia.dorvetia2.models.TimeSlot
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ParseObject
import java.util.Date

/**
 * One row per day from today: the day's booked orders and the capacity left in its hours. The
 * lists are the dashboard's own, refilled in place. A row opens the day's orders; its button the
 * day's availability.
 */
class AvailabilityAdapter(
    private val timeslots: ArrayList<TimeSlot>,
    private val orders: ArrayList<ParseObject>,
    private val listener: BusinessDashboardActions
) : RecyclerView.Adapter<AvailabilityAdapter.DayViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayViewHolder {
        return DayViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_business_day, parent, false)
        )
    }

    override fun onBindViewHolder(holder: DayViewHolder, position: Int) {
        // Position 0 is today's row and position 1 is tomorrow's.
        holder.bind(TimeSlotStore.dayAfter(DorvetiaUtils.getCurrentDate(), position))
    }

    override fun getItemCount(): Int = TimeSlotStore.DAYS_AHEAD

    /**
     * Only the record's date goes through dayStart, so day must already be in dayStart form to
     * match. An order or record with a null date never matches.
     */
    private fun isSameDay(date: Date?, day: Date): Boolean =
        date != null && TimeSlotStore.dayStart(date) == day

    inner class DayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textViewDay = itemView.findViewById<TextView>(R.id.textViewDay)
        private val textViewDayOrders = itemView.findViewById<TextView>(R.id.textViewDayOrders)
        private val textViewDayCapacity = itemView.findViewById<TextView>(R.id.textViewDayCapacity)
        private val buttonAvailability = itemView.findViewById<Button>(R.id.buttonAvailability)

        fun bind(day: Date) {
            val context = itemView.context
            // The filtered orders are copied into a new ArrayList because onAvailabilityRequested
            // takes an ArrayList. Only the first availability record for the day is used, and null
            // hour entries count as zero. For example, capacities [3, null, 2] give a capacity
            // left of 5.
            val dayOrders = ArrayList(orders.filter { isSameDay(it.getDate("dayDate"), day) })
            // A day without a record has no capacity yet.
            val capacity = timeslots.firstOrNull { isSameDay(it.dayDate, day) }
                ?.capacity?.map { it?.toInt() ?: 0 }?.sum() ?: 0

            textViewDay.text = DorvetiaUtils.displayDateFormat().format(day)
            textViewDayOrders.text = context.getString(R.string.business_booked_orders, dayOrders.size)
            textViewDayCapacity.text = context.getString(R.string.business_capacity_left, capacity)
            itemView.setOnClickListener { listener.onDateSelected(day) }
            buttonAvailability.setOnClickListener {
                // adapterPosition is read at tap time, so it is the row's current offset from
                // today.
                listener.onAvailabilityRequested(day, dayOrders, adapterPosition)
            }
        }
    }
}
