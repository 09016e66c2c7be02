/*
 * Makes setSelection report a repeat of the current choice: the position is compared with the
 * current selection before super runs, since afterwards they would always match, and when they
 * matched the listener is called directly with the selected view and id.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner 的子类：再次选中当前项时也回调 onItemSelected（普通 Spinner 只在选项变化时回调）。
 */
public class MySpinner extends Spinner {

    public MySpinner(Context context) {
        super(context);
    }

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected) {
            notifySameSelected(position);
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected) {
            notifySameSelected(position);
        }
    }

    /**
     * Skips the call when no listener or adapter is set or the position is out of range, such as
     * -1 when nothing is selected.
     */
    private void notifySameSelected(int position) {
        if (getOnItemSelectedListener() != null && getAdapter() != null
                && position >= 0 && position < getAdapter().getCount()) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
