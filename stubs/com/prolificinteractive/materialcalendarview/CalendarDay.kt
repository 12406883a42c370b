// Stand-in for com.prolificinteractive.materialcalendarview.CalendarDay (material-calendarview 2.x,
// JitPack only; see MaterialCalendarView.kt): a calendar date with a 1-based month (1 = January).
package com.prolificinteractive.materialcalendarview

import java.util.Calendar

class CalendarDay private constructor(val year: Int, val month: Int, val day: Int) : Comparable<CalendarDay> {

    fun isBefore(other: CalendarDay) = this < other

    fun isAfter(other: CalendarDay) = this > other

    override fun compareTo(other: CalendarDay) = compareValuesBy(this, other, { it.year }, { it.month }, { it.day })

    override fun equals(other: Any?) =
        other is CalendarDay && other.year == year && other.month == month && other.day == day

    override fun hashCode() = (year * 12 + month) * 31 + day

    override fun toString() = "CalendarDay{$year-$month-$day}"

    companion object {
        /** month is 1-based; the date must exist. */
        @JvmStatic
        fun from(year: Int, month: Int, day: Int): CalendarDay {
            require(month in 1..12) { "Invalid month: $month" }
            require(day in 1..daysInMonth(year, month)) { "Invalid day: $year-$month-$day" }
            return CalendarDay(year, month, day)
        }

        @JvmStatic
        fun today(): CalendarDay {
            val now = Calendar.getInstance()
            return CalendarDay(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH))
        }

        internal fun daysInMonth(year: Int, month: Int): Int {
            val calendar = Calendar.getInstance()
            calendar.clear()
            calendar.set(year, month - 1, 1)
            return calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        }
    }
}
