// Stand-in for com.prolificinteractive.materialcalendarview.MaterialCalendarView 2.x (JitPack only;
// the served 1.4.3 counts months from 0 and needs the unserved com.android.support 25 libraries):
// a month grid with previous/next buttons. Days before the minimum date (state().edit()
// .setMinimumDate(..).commit()) cannot be picked. Tapping a day selects it (SINGLE: instead of the
// others; MULTIPLE: toggles it) and tells the OnDateSelectedListener; setDateSelected() changes
// the selection without telling it.
package com.prolificinteractive.materialcalendarview

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

open class MaterialCalendarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    companion object {
        const val SELECTION_MODE_NONE = 0
        const val SELECTION_MODE_SINGLE = 1
        const val SELECTION_MODE_MULTIPLE = 2
    }

    inner class State internal constructor() {
        fun edit() = StateBuilder()
    }

    inner class StateBuilder internal constructor() {
        private var minimumDate: CalendarDay? = this@MaterialCalendarView.minimumDate

        fun setMinimumDate(date: CalendarDay?): StateBuilder = apply { minimumDate = date }

        fun commit() {
            this@MaterialCalendarView.minimumDate = minimumDate
            minimumDate?.let { if (shownYear * 12 + shownMonth < it.year * 12 + it.month) showMonth(it.year, it.month) }
            render()
        }
    }

    var selectionMode: Int = SELECTION_MODE_SINGLE
        set(value) {
            field = value
            when (value) {
                SELECTION_MODE_NONE -> selected.clear()
                SELECTION_MODE_SINGLE -> selected.lastOrNull()?.let { last -> selected.retainAll { it == last } }
            }
            render()
        }

    private var minimumDate: CalendarDay? = null
    private val selected = LinkedHashSet<CalendarDay>()
    private var listener: OnDateSelectedListener? = null
    private var shownYear = 0
    private var shownMonth = 0 // 1-based

    private val title = TextView(context)
    private val previous = TextView(context)
    private val next = TextView(context)
    private val cells = ArrayList<TextView>()
    private val accentColor = themeColor(android.R.attr.colorAccent, Color.rgb(0x3F, 0x51, 0xB5))
    private val firstDayOfWeek = Calendar.getInstance().firstDayOfWeek

    init {
        orientation = VERTICAL
        val cellHeight = dp(40)

        val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        for ((button, text) in listOf(previous to "‹", next to "›")) {
            button.text = text
            button.gravity = Gravity.CENTER
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        }
        title.gravity = Gravity.CENTER
        title.setTypeface(title.typeface, Typeface.BOLD)
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        header.addView(previous, LayoutParams(dp(48), cellHeight))
        header.addView(title, LayoutParams(0, cellHeight, 1f))
        header.addView(next, LayoutParams(dp(48), cellHeight))
        addView(header, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        previous.setOnClickListener { if (shownMonth == 1) showMonth(shownYear - 1, 12) else showMonth(shownYear, shownMonth - 1) }
        next.setOnClickListener { if (shownMonth == 12) showMonth(shownYear + 1, 1) else showMonth(shownYear, shownMonth + 1) }

        val names = DateFormatSymbols.getInstance().shortWeekdays
        addView(row((0 until 7).map { column ->
            TextView(context).apply {
                text = names[(firstDayOfWeek - 1 + column) % 7 + 1]
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            }
        }, cellHeight))
        repeat(6) {
            // Each day is a circle in the middle of its column.
            val week = LinearLayout(context)
            repeat(7) {
                val cell = TextView(context).apply { gravity = Gravity.CENTER }
                cells.add(cell)
                week.addView(FrameLayout(context).apply {
                    addView(cell, FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER))
                }, LayoutParams(0, cellHeight, 1f))
            }
            addView(week)
        }

        val today = CalendarDay.today()
        showMonth(today.year, today.month)
    }

    fun state() = State()

    fun setOnDateChangedListener(listener: OnDateSelectedListener?) {
        this.listener = listener
    }

    fun setDateSelected(date: CalendarDay?, selected: Boolean) {
        if (date == null) return
        if (selected) {
            if (selectionMode == SELECTION_MODE_NONE) return
            if (selectionMode == SELECTION_MODE_SINGLE) this.selected.clear()
            this.selected.add(date)
        } else {
            this.selected.remove(date)
        }
        render()
    }

    fun getSelectedDates(): List<CalendarDay> = selected.toList()

    fun clearSelection() {
        selected.clear()
        render()
    }

    private fun showMonth(year: Int, month: Int) {
        shownYear = year
        shownMonth = month
        render()
    }

    private fun onDayTapped(date: CalendarDay) {
        val nowSelected = when (selectionMode) {
            SELECTION_MODE_NONE -> return
            SELECTION_MODE_SINGLE -> {
                selected.clear()
                selected.add(date)
                true
            }
            else -> if (selected.remove(date)) false else selected.add(date)
        }
        render()
        listener?.onDateSelected(this, date, nowSelected)
    }

    private fun render() {
        if (shownMonth == 0) return
        val locale = Locale.getDefault()
        val first = Calendar.getInstance().apply {
            clear()
            set(shownYear, shownMonth - 1, 1)
        }
        title.text = SimpleDateFormat("LLLL yyyy", locale).format(first.time)
        val minimum = minimumDate
        val canGoBack = minimum == null || shownYear * 12 + shownMonth > minimum.year * 12 + minimum.month
        previous.isEnabled = canGoBack
        previous.alpha = if (canGoBack) 1f else 0.3f

        val offset = (first.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7
        val days = CalendarDay.daysInMonth(shownYear, shownMonth)
        val today = CalendarDay.today()
        cells.forEachIndexed { index, cell ->
            val day = index - offset + 1
            if (day < 1 || day > days) {
                cell.text = ""
                cell.background = null
                cell.setOnClickListener(null)
                cell.isClickable = false
                return@forEachIndexed
            }
            val date = CalendarDay.from(shownYear, shownMonth, day)
            val enabled = minimum == null || !date.isBefore(minimum)
            val isSelected = date in selected
            cell.text = String.format(locale, "%d", day)
            cell.setTypeface(null, if (date == today) Typeface.BOLD else Typeface.NORMAL)
            cell.setTextColor(when {
                isSelected -> Color.WHITE
                enabled -> Color.argb(0xDE, 0, 0, 0)
                else -> Color.argb(0x42, 0, 0, 0)
            })
            cell.background = if (isSelected) GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(accentColor)
            } else null
            if (enabled) cell.setOnClickListener { onDayTapped(date) } else cell.setOnClickListener(null)
            cell.isClickable = enabled
        }
    }

    private fun row(views: List<TextView>, height: Int) = LinearLayout(context).apply {
        views.forEach { addView(it, LayoutParams(0, height, 1f)) }
    }

    private fun themeColor(attr: Int, fallback: Int): Int {
        val value = TypedValue()
        return if (context.theme.resolveAttribute(attr, value, true) && value.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
            value.type <= TypedValue.TYPE_LAST_COLOR_INT) value.data else fallback
    }

    private fun dp(value: Int) = Math.round(value * resources.displayMetrics.density)
}
