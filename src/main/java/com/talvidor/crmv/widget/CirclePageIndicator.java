package com.talvidor.crmv.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 列表头部 ViewPager 的翻页圆点。The pager's pages change after it is attached, so the owner calls
 * notifyDataSetChanged() to redraw the dots for the new page count.
 */
public class CirclePageIndicator extends IndicatorView {

    public CirclePageIndicator(Context context) {
        super(context);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }
}
