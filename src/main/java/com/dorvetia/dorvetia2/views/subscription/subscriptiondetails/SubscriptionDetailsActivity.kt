/*
 * Shows a calendar where tapping a day from today onward marks that day plus the same weekday in
 * each of the next three weeks, replacing whatever the previous tap marked. selectedDates
 * remembers the days marked by the last tap so the next tap can unmark them first. The toolbar's
 * home arrow goes back.
 */
package com.dorvetia.dorvetia2.views.subscription.subscriptiondetails

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import java.util.ArrayList
import java.util.Calendar

class SubscriptionDetailsActivity : BaseActivity() {

    /**
     * Filled only by the date listener, tapped day first, and emptied at the start of every tap,
     * so it holds either zero or four days.
     */
    val selectedDates = ArrayList<CalendarDay>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_details)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        setupCalendar()
    }

    private fun setupCalendar() {
        val currentDate = Calendar.getInstance()
        currentDate.time = DorvetiaUtils.getCurrentDate()
        val calendarViw = findViewById<MaterialCalendarView>(R.id.calendarView)
        val builder = calendarViw.state().edit()
        // Calendar.MONTH and the CalendarDay months are both zero-based, so months pass unchanged.
        // For example, 5 March gives MONTH 2 and CalendarDay month 2. Days before today cannot be
        // picked.
        builder.setMinimumDate(CalendarDay.from(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH)))
        // The minimum date only applies once the edited state is committed.
        builder.commit()
        // Multiple selection lets all four marked days show as selected at the same time.
        calendarViw.selectionMode = MaterialCalendarView.SELECTION_MODE_MULTIPLE
        findViewById<MaterialCalendarView>(R.id.calendarView).setOnDateChangedListener { widget, date, selected ->
            selectedDates.forEach {
                findViewById<MaterialCalendarView>(R.id.calendarView).setDateSelected(it, false)
            }
            selectedDates.clear()
            // When the tap unselected a day, the loop above has already cleared everything and
            // nothing is marked again.
            if (selected) {
                findViewById<MaterialCalendarView>(R.id.calendarView).setDateSelected(date, true)
                selectedDates.add(date)
                // Also select the same weekday in each of the following three weeks
                for (i in 1..3) {
                    val currentDat = Calendar.getInstance()
                    // The current date only seeds the time of day; year, month and day are
                    // overwritten from the tapped date next.
                    currentDat.time = DorvetiaUtils.getCurrentDate()
                    currentDat.set(Calendar.YEAR, date.year)
                    currentDat.set(Calendar.MONTH, date.month)
                    currentDat.set(Calendar.DAY_OF_MONTH, date.day)
                    // Adding to WEEK_OF_MONTH moves by whole weeks and rolls into later months and
                    // years, so tapping 28 January (month 0) also marks 4, 11 and 18 February
                    // (month 1).
                    currentDat.add(Calendar.WEEK_OF_MONTH, i)
                    selectedDates.add(CalendarDay.from(currentDat.get(Calendar.YEAR), currentDat.get(Calendar.MONTH), currentDat.get(Calendar.DAY_OF_MONTH)))
                    findViewById<MaterialCalendarView>(R.id.calendarView).setDateSelected(CalendarDay.from(currentDat.get(Calendar.YEAR), currentDat.get(Calendar.MONTH), currentDat.get(Calendar.DAY_OF_MONTH)), true)
                }
            }
        }
    }

    /**
     * Home closes the screen like back, and the item still goes on to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

}
