/*
 * Shows the bookable hours of one chosen day as a single-choice list and forwards the checked
 * hour, always at minute 0, either as a result or on to checkout. selectedDate and hours are the
 * shared state: showDay rebuilds hours from selectedDate and the list adapter from hours, so a
 * list position maps straight to an hour. onCreate and the date picker both change selectedDate
 * and then call showDay to keep the two in step.
 */
package com.dorvetia.dorvetia2.views.reorder

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaButton
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.dorvetia.dorvetia2.views.checkout.CheckoutActivity
import com.parse.ParseObject
import java.util.Calendar
import java.util.Date

/**
 * Picks the day and hour of a wash booked again. Two callers:
 * - the wash screen, with ORDER (the unsaved order to book), OFFER and REORDER: the order goes on
 *   to checkout at the picked slot, and this screen closes;
 * - the free wash screen, with FREE_ORDER: the slot is returned as DATE ("2020-09-01"), TIME (hour)
 *   and MIN.
 */
class ReorderActivity : BaseActivity() {

    /**
     * Starts at the current date; onCreate may move it one day ahead before the first showDay.
     */
    private var selectedDate: Date = DorvetiaUtils.getCurrentDate()
    /**
     * The hours currently listed, in row order, so row i stands for hours[i]; empty until showDay
     * runs.
     */
    private var hours: List<Int> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reorder)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A first bookable hour above 23 would make the range in showDay empty, so the first day
        // shown becomes the next day; only one day is added.
        if (DorvetiaUtils.firstBookableHour(selectedDate) > 23) selectedDate = DorvetiaUtils.addDays(selectedDate, 1)
        findViewById<DorvetiaTextView>(R.id.textViewReorderDate).setOnClickListener { openDatePicker() }
        findViewById<DorvetiaButton>(R.id.buttonReorderContinue).setOnClickListener { onSlotChosen() }
        showDay()
    }

    private fun showDay() {
        findViewById<DorvetiaTextView>(R.id.textViewReorderDate).text = DorvetiaUtils.fullDateFormat().format(selectedDate)
        // Example: a first bookable hour of 20 gives hours 20, 21, 22 and 23, and a value of 24 or
        // more gives an empty list.
        hours = (DorvetiaUtils.firstBookableHour(selectedDate)..23).toList()
        val listView = findViewById<ListView>(R.id.listViewReorderTime)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice,
                hours.map { DorvetiaUtils.getTimeSlotText(it, AppConfig.getLanguage()) })
        // Drops the checked row so that a position checked on the previous day does not stay
        // checked and point at a different hour of the new list.
        listView.clearChoices()
    }

    private fun openDatePicker() {
        val calendar = Calendar.getInstance()
        calendar.time = selectedDate
        // picked starts from the current instant and set(year, month, day) leaves its time of day,
        // so selectedDate keeps the current clock time on the picked day.
        val dialog = DatePickerDialog(this, { _, year, month, dayOfMonth ->
            val picked = Calendar.getInstance()
            picked.set(year, month, dayOfMonth)
            selectedDate = picked.time
            showDay()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        // minDate is the current instant, so earlier days are blocked while today itself stays
        // pickable.
        dialog.datePicker.minDate = DorvetiaUtils.getCurrentDate().time
        dialog.show()
    }

    private fun onSlotChosen() {
        // INVALID_POSITION means no row is checked; the size check keeps hours[position] in range.
        val position = findViewById<ListView>(R.id.listViewReorderTime).checkedItemPosition
        if (position == ListView.INVALID_POSITION || position >= hours.size) {
            DorvetiaUtils.showToast(getString(R.string.reorder_select_time), this)
            return
        }
        val hour = hours[position]
        // The date travels as text in the server format, the hour as an Int, and the minute is
        // always 0.
        val date = DorvetiaUtils.serverDateFormat().format(selectedDate)

        // Free wash path: the caller gets DATE, TIME and MIN back through setResult, and this
        // screen closes without opening checkout.
        if (intent.getBooleanExtra("FREE_ORDER", false)) {
            val returnIntent = Intent()
            returnIntent.putExtra("DATE", date)
            returnIntent.putExtra("TIME", hour)
            returnIntent.putExtra("MIN", 0)
            setResult(RESULT_OK, returnIntent)
            finish()
            return
        }

        // The order that arrived as ORDER is handed to checkout as CART; OFFER and REORDER pass
        // through unchanged, and finish() keeps this screen out of the back stack.
        val checkout = Intent(this, CheckoutActivity::class.java)
        checkout.putExtra("CART", intent.getParcelableExtra<ParseObject>("ORDER"))
        checkout.putExtra("OFFER", intent.getParcelableExtra<ParseObject>("OFFER"))
        checkout.putExtra("SELECTED_TIME", hour)
        checkout.putExtra("SELECTED_MINUTE", 0)
        checkout.putExtra("DATE", date)
        checkout.putExtra("REORDER", intent.getBooleanExtra("REORDER", false))
        startActivity(checkout)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves as back.
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }
}
