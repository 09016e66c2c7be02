/*
 * Stand-in for the CalendarView module's CalendarView: a plain month calendar built in code. The
 * month pane (getViewPager()) has a "‹ 年月 ›" row to change month and a Sunday-first grid of the
 * shown month in which the selected day, today and the marked (scheme) dates stand out. A tapped
 * day goes to OnDateSelectedListener and, when the selection changed, to OnDateChangeListener, which
 * also hears each change of the shown month (the selection then moves to today in the current
 * month, else to the 1st). showSelectLayout(year) swaps the pane for a month picker of that year
 * ("‹ 年 ›" reports onYearChange, a tapped month opens it); closeSelectLayout(position) shows the
 * month at position (year - 2004) * 12 + month - 1, the first month being January 2004.
 */
package com.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps two dates, the shown month (shownYear, shownMonth) and the selection (selYear, selMonth,
 * selDay), and every change to either ends in refresh(), which rewrites all 42 cells of the
 * six-by-seven grid from them and from the schemes list. Cell i shows day i - offset + 1, where
 * offset is the weekday of the 1st counted from Sunday: a month whose 1st is a Wednesday has
 * offset 3, so cells 0-2 stay blank and unclickable and cell 3 shows 1. onDateSelected and
 * onDateChange are called only after refresh(), so listeners see the grid already redrawn.
 */
public class CalendarView extends LinearLayout {

    private static final int FIRST_YEAR = 2004;
    private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };

    private LinearLayout monthPane;
    private TextView monthTitle;
    private final DayView[] cells = new DayView[42];
    private LinearLayout selectLayout;
    private TextView pickerTitle;
    private int pickerYear;

    private int shownYear;
    private int shownMonth;
    private int selYear;
    private int selMonth;
    private int selDay;
    private final List<Calendar> schemes = new ArrayList<Calendar>();
    private OnDateSelectedListener dateSelectedListener;
    private OnDateChangeListener dateChangeListener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private int dp(float v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        shownYear = selYear = getCurYear();
        shownMonth = selMonth = getCurMonth();
        selDay = getCurDay();

        monthPane = new LinearLayout(context);
        monthPane.setOrientation(VERTICAL);
        monthPane.addView(navRow(context, true));
        LinearLayout week = new LinearLayout(context);
        for (String w : WEEK) {
            TextView tv = new TextView(context);
            tv.setText(w);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.GRAY);
            week.addView(tv, new LayoutParams(0, dp(28), 1));
        }
        monthPane.addView(week);
        for (int r = 0; r < 6; r++) {
            LinearLayout row = new LinearLayout(context);
            for (int c = 0; c < 7; c++) {
                final DayView cell = new DayView(context);
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cell.day > 0) {
                            onDayTapped(cell.day);
                        }
                    }
                });
                cells[r * 7 + c] = cell;
                row.addView(cell, new LayoutParams(0, dp(40), 1));
            }
            monthPane.addView(row);
        }
        addView(monthPane, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        selectLayout = new LinearLayout(context);
        selectLayout.setOrientation(VERTICAL);
        selectLayout.addView(navRow(context, false));
        for (int r = 0; r < 4; r++) {
            LinearLayout row = new LinearLayout(context);
            for (int c = 0; c < 3; c++) {
                final int month = r * 3 + c + 1;
                Button b = new Button(context);
                b.setText(month + "月");
                b.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeSelectLayout((pickerYear - FIRST_YEAR) * 12 + month - 1);
                    }
                });
                row.addView(b, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            selectLayout.addView(row);
        }
        selectLayout.setVisibility(GONE);
        addView(selectLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        refresh();
    }

    /** "‹ title ›": months in the month pane, years in the picker. */
    private LinearLayout navRow(Context context, final boolean months) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView prev = navButton(context, "‹");
        TextView next = navButton(context, "›");
        TextView title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        prev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (months) {
                    showMonth(shownMonth == 1 ? shownYear - 1 : shownYear, shownMonth == 1 ? 12 : shownMonth - 1);
                } else if (pickerYear > FIRST_YEAR) {
                    setPickerYear(pickerYear - 1);
                }
            }
        });
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (months) {
                    showMonth(shownMonth == 12 ? shownYear + 1 : shownYear, shownMonth == 12 ? 1 : shownMonth + 1);
                } else {
                    setPickerYear(pickerYear + 1);
                }
            }
        });
        row.addView(prev, new LayoutParams(dp(48), dp(40)));
        row.addView(title, new LayoutParams(0, dp(40), 1));
        row.addView(next, new LayoutParams(dp(48), dp(40)));
        if (months) {
            monthTitle = title;
        } else {
            pickerTitle = title;
        }
        return row;
    }

    private TextView navButton(Context context, String text) {
        TextView b = new TextView(context);
        b.setText(text);
        b.setGravity(Gravity.CENTER);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        b.setTextColor(Color.rgb(72, 177, 249));
        return b;
    }

    private void setPickerYear(int year) {
        pickerYear = year;
        pickerTitle.setText(year + "年");
        if (dateChangeListener != null) {
            dateChangeListener.onYearChange(year);
        }
    }

    private static int daysInMonth(int year, int month) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
    }

    private void refresh() {
        monthTitle.setText(shownYear + "年" + shownMonth + "月");
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(shownYear, shownMonth - 1, 1);
        int offset = c.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY;
        int days = daysInMonth(shownYear, shownMonth);
        boolean currentMonth = shownYear == getCurYear() && shownMonth == getCurMonth();
        for (int i = 0; i < cells.length; i++) {
            int day = i - offset + 1;
            DayView cell = cells[i];
            if (day < 1 || day > days) {
                cell.set(0, false, false, false);
            } else {
                cell.set(day, isScheme(shownYear, shownMonth, day),
                        shownYear == selYear && shownMonth == selMonth && day == selDay,
                        currentMonth && day == getCurDay());
            }
        }
    }

    private boolean isScheme(int year, int month, int day) {
        for (Calendar s : schemes) {
            if (s.getYear() == year && s.getMonth() == month && s.getDay() == day) {
                return true;
            }
        }
        return false;
    }

    private void onDayTapped(int day) {
        boolean changed = !(selYear == shownYear && selMonth == shownMonth && selDay == day);
        selYear = shownYear;
        selMonth = shownMonth;
        selDay = day;
        refresh();
        String solar = String.valueOf(day);
        if (dateSelectedListener != null) {
            dateSelectedListener.onDateSelected(selYear, selMonth, selDay, solar, "");
        }
        if (changed && dateChangeListener != null) {
            dateChangeListener.onDateChange(selYear, selMonth, selDay, solar, "");
        }
    }

    /** Shows a month (not before January 2004) and tells the change listener when it changed. */
    private void showMonth(int year, int month) {
        if (year < FIRST_YEAR) {
            return;
        }
        boolean changed = year != shownYear || month != shownMonth;
        shownYear = year;
        shownMonth = month;
        if (changed) {
            selYear = year;
            selMonth = month;
            selDay = year == getCurYear() && month == getCurMonth() ? getCurDay() : 1;
        }
        refresh();
        if (changed && dateChangeListener != null) {
            dateChangeListener.onDateChange(selYear, selMonth, selDay, String.valueOf(selDay), "");
        }
    }

    public void showSelectLayout(int year) {
        pickerYear = Math.max(FIRST_YEAR, year);
        pickerTitle.setText(pickerYear + "年");
        monthPane.setVisibility(GONE);
        selectLayout.setVisibility(VISIBLE);
    }

    public void closeSelectLayout(int position) {
        selectLayout.setVisibility(GONE);
        monthPane.setVisibility(VISIBLE);
        showMonth(FIRST_YEAR + position / 12, position % 12 + 1);
    }

    /** Shows the current month with today selected. */
    public void scrollToCurrent() {
        selectLayout.setVisibility(GONE);
        monthPane.setVisibility(VISIBLE);
        int y = getCurYear();
        int m = getCurMonth();
        int d = getCurDay();
        boolean changed = selYear != y || selMonth != m || selDay != d;
        shownYear = selYear = y;
        shownMonth = selMonth = m;
        selDay = d;
        refresh();
        if (changed && dateChangeListener != null) {
            dateChangeListener.onDateChange(y, m, d, String.valueOf(d), "");
        }
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        dateSelectedListener = listener;
    }

    public void setOnDateChangeListener(OnDateChangeListener listener) {
        dateChangeListener = listener;
    }

    public int getCurYear() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
    }

    public int getCurMonth() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1;
    }

    public int getCurDay() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH);
    }

    /** Marks these dates (replacing the earlier marks). */
    public void setSchemeDate(List<Calendar> dates) {
        schemes.clear();
        if (dates != null) {
            schemes.addAll(dates);
        }
        refresh();
    }

    /** 当前标记的日期。 */
    public List<Calendar> getSchemeDate() {
        return new ArrayList<Calendar>(schemes);
    }

    /** The month pane; it is hidden while the month picker shows. */
    public View getViewPager() {
        return monthPane;
    }

    /** One day of the grid: the selected day on a blue disc, today in blue, a dot under a marked day. */
    private static class DayView extends TextView {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int day;
        boolean marked;
        boolean selected;
        boolean today;

        DayView(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
        }

        void set(int day, boolean marked, boolean selected, boolean today) {
            this.day = day;
            this.marked = marked;
            this.selected = selected;
            this.today = today;
            setText(day > 0 ? String.valueOf(day) : "");
            setClickable(day > 0);
            setTextColor(selected ? Color.WHITE : today ? Color.rgb(72, 177, 249) : Color.BLACK);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float d = getResources().getDisplayMetrics().density;
            if (selected) {
                paint.setColor(Color.rgb(72, 177, 249));
                canvas.drawCircle(cx, cy, Math.min(cx, cy) - 2 * d, paint);
            }
            super.onDraw(canvas);
            if (marked) {
                paint.setColor(selected ? Color.WHITE : Color.rgb(255, 102, 0));
                canvas.drawCircle(cx, getHeight() - 6 * d, 2.5f * d, paint);
            }
        }
    }
}
