/*
 * Draws one dot per page of an attached ViewPager in a centred row, painting the current page's
 * dot in selectedColor and the others in normalColor. setViewPager adds a page-change listener
 * that only invalidates, so onDraw reads the page count from the pager's adapter and the current
 * item from the pager on every draw.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.talvidor.crmv.Global;

/**
 * 翻页圆点：ViewPager 每页一个圆点，当前页的圆点高亮，居中排成一行。
 */
public class IndicatorView extends View {
    protected ViewPager viewPager;
    protected int selectedColor = Color.rgb(72, 177, 249);
    protected int normalColor = Color.rgb(204, 204, 204);
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int radius;
    private int space;

    public IndicatorView(Context context) {
        super(context);
        init(context);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        radius = Global.dip2px(context, 3);
        space = Global.dip2px(context, 8);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        invalidate();
    }

    protected int getPageCount() {
        // No pager or no adapter counts as zero pages, and onDraw then draws nothing.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Tall enough for one dot plus vertical padding; the width comes from the parent or the
        // suggested minimum.
        int height = resolveSize(radius * 2 + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        int current = viewPager.getCurrentItem();
        // Each dot takes its diameter plus a gap, and the row is count steps minus the one
        // trailing gap: with radius 3, space 8, 3 pages and width 100, step is 14, the row is 34
        // wide and the centres fall at 36, 50 and 64.
        float step = radius * 2 + space;
        float startX = (getWidth() - (count * step - space)) / 2f + radius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? selectedColor : normalColor);
            canvas.drawCircle(startX + i * step, cy, radius, paint);
        }
    }
}
