/*
 * Builds its whole layout in code: a bar with cancel and confirm buttons sits over a row of
 * NumberPicker wheels, each followed by a unit label. The year and month wheels share one listener
 * that refits the day wheel to the month's length, and setValue does the same before it sets the
 * day. Confirming reads the wheels into a Date, dismisses, then calls the listener. The wheels
 * start at the current time.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.listener.OnDatePickerOkListener;

import java.util.Calendar;
import java.util.Date;

/**
 * 底部弹出的日期选择框：滚轮选择年、月、日；pageType 为 "datetimefield" 时再加时、分。
 * "确定" reports the picked moment to the listener and closes the popup; with the date alone the
 * time is 00:00:00, and seconds are always 0. "取消" or a touch outside closes it without a report.
 */
public class DatePicker extends PopupWindow {
    private static final int COLOR_BUTTON = Color.rgb(3, 123, 255);

    private OnDatePickerOkListener listener;
    /**
     * Fixed at construction; the hour and minute wheels exist only when this is true, so every use
     * of them checks it first.
     */
    private boolean withTime;
    private NumberPicker year, month, day, hour, minute;

    public DatePicker(Context context, OnDatePickerOkListener listener, String pageType) {
        super(context);
        this.listener = listener;
        // Matching ignores case, so DateTimeField also turns on the time wheels; null or any other
        // type gives a date-only picker.
        this.withTime = "datetimefield".equalsIgnoreCase(pageType);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(Color.rgb(245, 245, 245));
        int barHeight = Global.dip2px(context, 44);
        TextView cancel = createButton(context, "取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        bar.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, barHeight));
        // A zero-width view with weight 1 takes the spare width, which pushes confirm to the right
        // edge and leaves cancel at the left.
        bar.addView(new View(context), new LinearLayout.LayoutParams(0, barHeight, 1));
        TextView ok = createButton(context, "确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is read before dismiss so the listener gets what the wheels showed at
                // the tap; the listener then runs with the popup already closed.
                Date value = getValue();
                dismiss();
                if (DatePicker.this.listener != null) {
                    DatePicker.this.listener.OnDatePickerOk(value);
                }
            }
        });
        bar.addView(ok, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, barHeight));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight));

        LinearLayout wheels = new LinearLayout(context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        wheels.setGravity(Gravity.CENTER);
        year = addWheel(context, wheels, 1900, 2100, "年");
        month = addWheel(context, wheels, 1, 12, "月");
        // Starts at 1 to 31; updateDayRange narrows the top to the month's length.
        day = addWheel(context, wheels, 1, 31, "日");
        if (withTime) {
            hour = addWheel(context, wheels, 0, 23, "时");
            minute = addWheel(context, wheels, 0, 59, "分");
        }
        // Attached to both year and month because the year decides February's length: a leap year
        // gives 29 days, others 28.
        NumberPicker.OnValueChangeListener monthChange = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDayRange();
            }
        };
        year.setOnValueChangedListener(monthChange);
        month.setOnValueChangedListener(monthChange);
        root.addView(wheels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // Older PopupWindow versions dismiss on an outside touch or back press only when a
        // background drawable is set.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setValue(new Date());
    }

    private TextView createButton(Context context, String text) {
        TextView button = new TextView(context);
        int pad = Global.dip2px(context, 16);
        button.setPadding(pad, 0, pad, 0);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(16);
        button.setTextColor(COLOR_BUTTON);
        button.setText(text);
        return button;
    }

    private NumberPicker addWheel(Context context, LinearLayout parent, int min, int max, String unit) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // Blocking descendant focus keeps the wheel's inner edit field from taking focus and
        // raising the keyboard, so values change only by scrolling.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        parent.addView(picker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView label = new TextView(context);
        label.setText(unit);
        label.setTextSize(14);
        int pad = Global.dip2px(context, 4);
        // The right padding is doubled to separate this label from the next wheel.
        label.setPadding(pad, 0, pad * 2, 0);
        parent.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return picker;
    }

    /**
     * Keeps the day wheel within the length of the chosen month, e.g. 1-28 for February 2023.
     */
    private void updateDayRange() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // Calendar months start at 0, so the wheel's 1 to 12 is shifted down by one.
        calendar.set(year.getValue(), month.getValue() - 1, 1);
        int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // A day past the new top is pulled down to it, e.g. day 31 becomes 30 when a 30-day month
        // is chosen.
        if (day.getValue() > max) {
            day.setValue(max);
        }
        // Raising the top again, e.g. from 28 back to 31, makes days cut by an earlier month
        // reachable.
        day.setMaxValue(max);
    }

    /**
     * Turns the wheels to the given moment; a null value leaves them as they are.
     */
    public void setValue(Date value) {
        if (value == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(value);
        year.setValue(calendar.get(Calendar.YEAR));
        month.setValue(calendar.get(Calendar.MONTH) + 1);
        // The range is fitted before the day is set, so a day such as 31 is not cut short by a
        // shorter month left on the wheels from earlier.
        updateDayRange();
        day.setValue(calendar.get(Calendar.DAY_OF_MONTH));
        if (withTime) {
            hour.setValue(calendar.get(Calendar.HOUR_OF_DAY));
            minute.setValue(calendar.get(Calendar.MINUTE));
        }
    }

    private Date getValue() {
        Calendar calendar = Calendar.getInstance();
        // clear also zeroes milliseconds, so confirming the same wheel values twice gives equal
        // Dates.
        calendar.clear();
        calendar.set(year.getValue(), month.getValue() - 1, day.getValue(),
                withTime ? hour.getValue() : 0, withTime ? minute.getValue() : 0, 0);
        return calendar.getTime();
    }
}
