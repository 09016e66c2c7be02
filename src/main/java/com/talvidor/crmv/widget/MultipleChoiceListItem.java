/*
 * Builds a list row from a text that takes all spare width and a check box at its end, and keeps
 * the Checkable state in the check box alone, so setChecked, isChecked and toggle all read or
 * change that box.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvidor.crmv.Global;

/**
 * 多选列表的一行：左边文字，右边勾选框。
 * It is Checkable, so a ListView in multiple-choice mode sets its checked state; the check box
 * only shows that state and takes no touches itself.
 */
public class MultipleChoiceListItem extends LinearLayout implements Checkable {
    private TextView text;
    private CheckBox checkBox;

    public MultipleChoiceListItem(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = Global.dip2px(context, 12);
        setPadding(pad, pad, pad, pad);

        text = new TextView(context);
        text.setTextSize(16);
        addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        checkBox = new CheckBox(context);
        checkBox.setClickable(false);
        // Not focusable, so focus and clicks stay with the row itself and the ListView's item
        // click still fires.
        checkBox.setFocusable(false);
        addView(checkBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(String value) {
        text.setText(value);
    }

    @Override
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    public void toggle() {
        checkBox.toggle();
    }
}
