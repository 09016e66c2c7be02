/*
 * Draws a funnel chart from a list of integer stage values. setData copies the values, colours and
 * beans and asks for a new layout, onMeasure makes the view tall enough for one layer per value,
 * and onDraw paints each layer as a trapezoid whose width follows its value. getLayerHeight is
 * shared by drawing and touch handling, so a tap's y position maps to the same layer that was
 * painted there. Labels use the bean at the same index, when there is one.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.bean.FunnelBean;

import java.util.ArrayList;

/**
 * 销售漏斗：每个阶段一层，自上而下排列，层宽按该阶段的值与最大值之比，层间以梯形相连；
 * 层内居中写阶段名和值。点击某一层回调 FunnelViewClick.onViewClicked(该层序号，从 0 起)。
 * Colours are "#RRGGBB" strings, one per stage; a missing or bad one draws grey.
 */
public class FunnelTwoView extends View {
    /**
     * Parallel lists indexed by stage: values decides the number of layers, while colors and beans
     * may be shorter, in which case the extra layers draw grey and show only the value.
     */
    private ArrayList<Integer> values = new ArrayList<>();
    private ArrayList<String> colors = new ArrayList<>();
    private ArrayList<FunnelBean> beans = new ArrayList<>();
    private FunnelViewClick funnelViewClick;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int layerHeight;
    private int minWidth;

    public FunnelTwoView(Context context) {
        super(context);
        init(context);
    }

    public FunnelTwoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Preferred layer height and the narrowest a layer may be drawn, both from Global.dip2px,
        // plus white centred text so each label sits in the middle of its layer.
        layerHeight = Global.dip2px(context, 40);
        minWidth = Global.dip2px(context, 60);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(Global.dip2px(context, 13));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Copies each list so later changes to the caller's lists don't reach the drawing;
     * requestLayout is needed because the measured height depends on the number of values.
     */
    public void setData(ArrayList<Integer> values, ArrayList<String> colors, ArrayList<FunnelBean> beans) {
        this.values = values == null ? new ArrayList<Integer>() : new ArrayList<>(values);
        this.colors = colors == null ? new ArrayList<String>() : new ArrayList<>(colors);
        this.beans = beans == null ? new ArrayList<FunnelBean>() : new ArrayList<>(beans);
        requestLayout();
        invalidate();
    }

    public void setOnFunnelViewClickListener(FunnelViewClick funnelViewClick) {
        this.funnelViewClick = funnelViewClick;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Width takes whatever the parent offers; height asks for one preferred layer height per
        // value plus vertical padding, e.g. 5 values at a layer height of 80 px and no padding ask
        // for 400 px, which resolveSize then fits to the parent's limit.
        int height = resolveSize(values.size() * layerHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private int getLayerHeight() {
        if (values.isEmpty()) {
            return layerHeight;
        }
        // If the view got less height than it asked for, the layers share it evenly: 300 px for 5
        // layers gives 60 px each. They never grow above layerHeight and never drop below 1 px,
        // which also keeps the touch division from dividing by zero.
        int available = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.min(layerHeight, Math.max(1, available / values.size()));
    }

    private float getLayerWidth(int i, float fullWidth, int max) {
        // All values are zero or less, so no ratio can be formed and every layer is drawn full
        // width.
        if (max <= 0) {
            return fullWidth;
        }
        // Width is proportional to value over the largest value, negatives counting as 0, then
        // raised to minWidth (or to the full width, if that is narrower): with fullWidth 300 and
        // max 200, a value of 100 gives 150, while a value of 10 gives 15 and is raised to
        // minWidth.
        float width = fullWidth * Math.max(0, values.get(i)) / max;
        return Math.max(Math.min(minWidth, fullWidth), width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (values.isEmpty()) {
            return;
        }
        // Largest value, with null counted as 0; starting at 0 means all-negative data also lands
        // in the max <= 0 case.
        int max = 0;
        for (Integer value : values) {
            max = Math.max(max, value == null ? 0 : value);
        }
        float fullWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float centerX = getPaddingLeft() + fullWidth / 2f;
        int h = getLayerHeight();
        float top = getPaddingTop();
        for (int i = 0; i < values.size(); i++) {
            float topWidth = getLayerWidth(i, fullWidth, max);
            // 下边与下一层同宽，最后一层收窄为上边的一半
            float bottomWidth = i + 1 < values.size() ? getLayerWidth(i + 1, fullWidth, max) : topWidth / 2f;
            Path path = new Path();
            path.moveTo(centerX - topWidth / 2f, top);
            path.lineTo(centerX + topWidth / 2f, top);
            path.lineTo(centerX + bottomWidth / 2f, top + h);
            path.lineTo(centerX - bottomWidth / 2f, top + h);
            path.close();
            paint.setColor(parseColor(i));
            canvas.drawPath(path, paint);

            String name = i < beans.size() && beans.get(i) != null ? beans.get(i).getName() : "";
            String label = (name == null ? "" : name + " ") + values.get(i);
            // ascent is negative and descent positive, so subtracting their half-sum from the
            // layer's middle moves the baseline down until the text's visual centre sits on the
            // layer's centre line.
            float baseline = top + h / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(label, centerX, baseline, textPaint);
            top += h;
        }
    }

    private int parseColor(int i) {
        try {
            return Color.parseColor(colors.get(i));
        } catch (Exception e) {
            return Color.GRAY;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (values.isEmpty()) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Dividing the tap's distance below the top padding by the same layer height onDraw
            // used gives the layer index; a tap below the last layer gives an index past the end
            // and is ignored.
            int position = (int) ((event.getY() - getPaddingTop()) / getLayerHeight());
            if (position >= 0 && position < values.size() && funnelViewClick != null) {
                funnelViewClick.onViewClicked(position);
            }
        }
        // Returning true for every event, ACTION_DOWN included, is what makes the view receive the
        // later ACTION_UP.
        return true;
    }

    public interface FunnelViewClick {
        void onViewClicked(int position);
    }
}
