package com.dorvetia.dorvetia2.business.views.availability

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.models.TimeSlotsFirebase
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ParseObject

/**
 * The 24 hours of one day. Each row shows the orders booked at that hour and edits the hour's
 * capacity in place in timeSlots; the capacity list is read again on every bind, so a list
 * replaced through setCapacity shows after notifyDataSetChanged.
 */
class AvailabilityAdapter(
    private val timeSlots: TimeSlotsFirebase,
    private val orders: ArrayList<ParseObject>?,
    private val listener: Listener
) : RecyclerView.Adapter<AvailabilityAdapter.HourViewHolder>() {

    interface Listener {
        fun openDisableAvailability(time: Int)
        fun openVehicleTypeScreen(time: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HourViewHolder {
        return HourViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_business_hour, parent, false)
        )
    }

    override fun onBindViewHolder(holder: HourViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun getItemCount(): Int = 24

    // A capacity edit is what the availability screen asks to save on leaving.
    private fun onCapacityChanged(hour: Int) {
        (listener as? AddAvailabilityActivity)?.hasChanges = true
        notifyItemChanged(hour)
    }

    inner class HourViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textViewHour = itemView.findViewById<TextView>(R.id.textViewHour)
        private val textViewBookedOrders = itemView.findViewById<TextView>(R.id.textViewBookedOrders)
        private val textViewCapacity = itemView.findViewById<TextView>(R.id.textViewCapacity)
        private val buttonCapacityMinus = itemView.findViewById<Button>(R.id.buttonCapacityMinus)
        private val buttonCapacityPlus = itemView.findViewById<Button>(R.id.buttonCapacityPlus)
        private val buttonHideServices = itemView.findViewById<Button>(R.id.buttonHideServices)
        private val buttonAddOrder = itemView.findViewById<Button>(R.id.buttonAddOrder)

        fun bind(hour: Int) {
            val context = itemView.context
            textViewHour.text = DorvetiaUtils.getTimeSlotText(hour, AppConfig.getLanguage())
            // Orders are matched to the hour they start at.
            val booked = orders?.count { it.getInt("serviceTime") == hour } ?: 0
            textViewBookedOrders.text = context.getString(R.string.business_booked_orders, booked)
            textViewCapacity.text = timeSlots.getCapacity()[hour].toString()

            buttonCapacityMinus.setOnClickListener {
                // The capacity does not go below zero.
                if (timeSlots.getCapacity()[hour] > 0) {
                    timeSlots.getCapacity()[hour] = timeSlots.getCapacity()[hour] - 1
                    onCapacityChanged(hour)
                }
            }
            buttonCapacityPlus.setOnClickListener {
                timeSlots.getCapacity()[hour] = timeSlots.getCapacity()[hour] + 1
                onCapacityChanged(hour)
            }
            buttonHideServices.setOnClickListener { listener.openDisableAvailability(hour) }
            buttonAddOrder.setOnClickListener { listener.openVehicleTypeScreen(hour) }
        }
    }
}
