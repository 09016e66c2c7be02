/*
 * Stand-in for the CalendarView module's OnDateSelectedListener: told of each tapped date.
 */
package com.calendarview;

public interface OnDateSelectedListener {

    void onDateSelected(int year, int month, int day, String solar, String lunar);
}
