// Stand-in for com.prolificinteractive.materialcalendarview.OnDateSelectedListener
// (material-calendarview 2.x, JitPack only; see MaterialCalendarView.kt).
package com.prolificinteractive.materialcalendarview;

import androidx.annotation.NonNull;

public interface OnDateSelectedListener {
    /** The user tapped date, which is now selected or (selected false) no longer selected. */
    void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected);
}
