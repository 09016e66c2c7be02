/*
 * Stand-in for the CalendarView module's OnDateChangeListener: told when the selected date changes
 * (another day tapped, another month shown) and when the year of the month picker changes.
 */
package com.calendarview;

public interface OnDateChangeListener {

    void onDateChange(int year, int month, int day, String solar, String lunar);

    void onYearChange(int year);
}
