/*
 * Stand-in for the CalendarView module's Calendar bean: a day (year, month 1-12, day) such as the
 * marked (scheme) dates handed to CalendarView.setSchemeDate.
 */
package com.calendarview;

public class Calendar {

    private int year;
    private int month;
    private int day;

    public Calendar() {
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }
}
