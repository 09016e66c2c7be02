/*
 * A Chronometer that always reports its window as visible, so it keeps counting while its window
 * is hidden or the screen shows another view.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Chronometer;

public class MyChronometer extends Chronometer {

    public MyChronometer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyChronometer(Context context) {
        super(context);
    }

    // 覆写,使onWindowVisibilityChanged无效,始终按可见处理
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(VISIBLE);
    }
}
