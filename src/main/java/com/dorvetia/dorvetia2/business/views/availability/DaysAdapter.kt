/*
 * Builds DAYS_AHEAD day chips starting at midnight today and matches each chip to selectedDates by
 * comparing day starts. Taps edit that list in place, so the owning screen reads the chosen days
 * from the same list it passed in.
 */
package com.dorvetia.dorvetia2.business.views.availability

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The strip of days from today, in the same order as the dashboard's rows. selectedDates[0] is
 * the day being edited and always stays selected; tapping another day adds it to or removes it
 * from selectedDates, and saving copies the edited availability to every selected day.
 */
class DaysAdapter(private val selectedDates: ArrayList<Date>) :
    RecyclerView.Adapter<DaysAdapter.DayViewHolder>() {

    /**
     * today is fixed when the adapter is created, so a screen left open past midnight still starts
     * its strip at the day it opened.
     */
    private val today = TimeSlotStore.dayStart(DorvetiaUtils.getCurrentDate())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayViewHolder {
        return DayViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_business_day_chip, parent, false)
        )
    }

    override fun onBindViewHolder(holder: DayViewHolder, position: Int) {
        holder.bind(TimeSlotStore.dayAfter(today, position))
    }

    override fun getItemCount(): Int = TimeSlotStore.DAYS_AHEAD

    /**
     * Each entry is cut to its day start before comparing, so a date with a time of day still
     * matches its chip: 14:30 on the 5th becomes midnight of the 5th, which equals the 5th's chip.
     * A result of -1 means the day is not selected.
     */
    private fun indexOf(day: Date): Int =
        selectedDates.indexOfFirst { TimeSlotStore.dayStart(it) == day }

    inner class DayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textViewWeekday = itemView.findViewById<TextView>(R.id.textViewWeekday)
        private val textViewDayOfMonth = itemView.findViewById<TextView>(R.id.textViewDayOfMonth)

        fun bind(day: Date) {
            textViewWeekday.text = SimpleDateFormat("EEE", DorvetiaUtils.locale()).format(day)
            textViewDayOfMonth.text = SimpleDateFormat("d", DorvetiaUtils.locale()).format(day)
            val selected = indexOf(day) >= 0
            // A color of 0 is fully transparent, so an unselected chip shows whatever is behind
            // it.
            itemView.setBackgroundColor(
                if (selected) ContextCompat.getColor(itemView.context, R.color.lightGrey) else 0
            )
            itemView.setOnClickListener {
                val index = indexOf(day)
                // A selected day at an index above 0 is removed; any other day is added to the
                // end, so index 0 always keeps the edited day.
                when {
                    index == 0 -> return@setOnClickListener
                    index > 0 -> selectedDates.removeAt(index)
                    else -> selectedDates.add(day)
                }
                // Only this chip is redrawn.
                notifyItemChanged(adapterPosition)
            }
        }
    }
}
