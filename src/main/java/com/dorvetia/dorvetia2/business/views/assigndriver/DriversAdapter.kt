/*
 * Binds each ParseUser to a driver row and sends the row's two taps to a DriverItemListener: a tap
 * on the row assigns the driver, and its remove button asks to remove them.
 */
package com.dorvetia.dorvetia2.business.views.assigndriver

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.parse.ParseUser

// The company's drivers, from the screen's own list, refilled in place.
class DriversAdapter(
    private val drivers: ArrayList<ParseUser>,
    private val listener: DriverItemListener
) : RecyclerView.Adapter<DriversAdapter.DriverViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DriverViewHolder {
        return DriverViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_business_driver, parent, false)
        )
    }

    override fun onBindViewHolder(holder: DriverViewHolder, position: Int) {
        holder.bind(drivers[position])
    }

    override fun getItemCount(): Int = drivers.size

    inner class DriverViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textViewDriverName = itemView.findViewById<TextView>(R.id.textViewDriverName)
        private val buttonRemoveDriver = itemView.findViewById<View>(R.id.buttonRemoveDriver)

        fun bind(driver: ParseUser) {
            // A driver with no fullName shows the account's username instead.
            textViewDriverName.text = driver.getString("fullName") ?: driver.username
            // The listeners are set again on every bind, so a recycled row acts on the driver it
            // now shows and not on the one it showed before.
            itemView.setOnClickListener { listener.assignDriver(driver) }
            buttonRemoveDriver.setOnClickListener { listener.confirmRemoveDriver(driver) }
        }
    }
}
