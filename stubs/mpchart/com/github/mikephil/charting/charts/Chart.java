/*
 * Stand-in for MPAndroidChart's chart base (the common part of BarChart and LineChart): a View
 * that keeps its data, axes, legend, description, texts, switches and listener, and draws them
 * plainly on a Canvas: grid, axis lines, labels (the x labels through the x axis's value formatter,
 * once per entry x value), the subclass's bars or lines and the legend. Touch
 * selects the nearest value for the OnChartValueSelectedListener; animations are not played.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.Locale;
import java.util.TreeSet;

public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

    protected T data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    /**
     * The default shown without entries is this fixed text, not MPAndroidChart's English default.
     */
    private String noDataText = "暂无数据";
    private boolean drawBorders;
    private boolean drawGridBackground;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);
    private boolean touchEnabled = true;
    private float[] viewPortOffsets;
    private float maxHighlightDistance = 500f;
    private OnChartValueSelectedListener selectionListener;

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The plotting area and the value ranges of the last drawing. */
    protected final RectF content = new RectF();
    protected float minX, maxX, minY, maxY;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setNoDataText(String text) {
        noDataText = text;
        invalidate();
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** Dragging, scaling and pinch zoom are not played: the chart only takes taps. */
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    /** Fixed distances (pixels) of the plotting area from the left, top, right and bottom edges. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        viewPortOffsets = new float[] { left, top, right, bottom };
        invalidate();
    }

    /** Farthest distance (dp) from a tap at which a value is still selected. */
    public void setMaxHighlightDistance(float distDp) {
        maxHighlightDistance = distDp;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    /** Not played: the stand-in draws the final state at once. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    protected float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    protected static String format(float v) {
        // Whole values print with no decimals (3.0 gives "3") and all others with one (2.25 gives
        // "2.3"); MPAndroidChart's default formatters instead choose the number of decimals from
        // the data's range.
        if (v == Math.rint(v) && Math.abs(v) < 1e15) {
            return String.valueOf((long) v);
        }
        return String.format(Locale.US, "%.1f", v);
    }

    protected String axisLabel(AxisBase axis, float v) {
        return axis.getValueFormatter() != null ? axis.getValueFormatter().getFormattedValue(v, axis) : format(v);
    }

    /** How far (in x units) the plotting area reaches beyond the first and last x value. */
    protected abstract float xPadding();

    /** Draws the bars or lines inside {@link #content}. */
    protected abstract void drawData(Canvas canvas);

    protected float px(float x) {
        return content.left + (x - minX) / (maxX - minX) * content.width();
    }

    protected float py(float y) {
        return content.bottom - (y - minY) / (maxY - minY) * content.height();
    }

    private boolean hasEntries() {
        return data != null && data.getEntryCount() > 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(12));
        if (!hasEntries()) {
            if (noDataText != null) {
                paint.setColor(Color.rgb(247, 189, 51));
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            }
            return;
        }
        computeRanges();
        computeContent();
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(gridBackgroundColor);
            canvas.drawRect(content, paint);
        }
        drawAxes(canvas);
        drawData(canvas);
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(Color.BLACK);
            canvas.drawRect(content, paint);
        }
        drawLegend(canvas);
    }

    private void computeRanges() {
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (IDataSet<? extends Entry> set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        float pad = xPadding();
        if (xMax - xMin + 2 * pad <= 0) {
            pad = 0.5f;
        }
        minX = xMin - pad - xAxis.getSpaceMin();
        maxX = xMax + pad;
        if (axisLeft.isStartAtZero()) {
            yMin = Math.min(yMin, 0f);
            yMax = Math.max(yMax, 0f);
        }
        float range = yMax - yMin;
        if (range == 0) {
            // With all y values equal and non-zero, the range is taken as the value itself: y = 5
            // without start at zero gives minY 4.5; MPAndroidChart instead widens a flat range by
            // 1 on each side.
            range = yMax == 0 ? 1f : Math.abs(yMax);
        }
        maxY = yMax + range * axisLeft.getSpaceTop() / 100f;
        // The space below is a fixed 10 % of the range, while MPAndroidChart takes it from the
        // axis's bottom-space setting.
        minY = axisLeft.isStartAtZero() && yMin >= 0 ? yMin : yMin - range * 0.1f;
    }

    private void computeContent() {
        float textH = dp(axisLeft.getTextSize()) + dp(4);
        if (viewPortOffsets != null) {
            content.set(viewPortOffsets[0], viewPortOffsets[1], getWidth() - viewPortOffsets[2],
                    getHeight() - viewPortOffsets[3]);
            return;
        }
        float labelW = 0;
        paint.setTextSize(dp(axisLeft.getTextSize()));
        for (float v : yLabelValues()) {
            labelW = Math.max(labelW, paint.measureText(axisLabel(axisLeft, v)));
        }
        float left = getPaddingLeft() + (axisLeft.isEnabled()
                && axisLeft.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART ? labelW + dp(6) : dp(8));
        float right = getWidth() - getPaddingRight() - (axisRight.isEnabled()
                && axisRight.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART ? labelW + dp(6) : dp(8));
        float top = getPaddingTop() + dp(8)
                + (xAxis.isEnabled() && xAxis.getPosition() == XAxis.XAxisPosition.TOP ? textH : 0);
        float bottom = getHeight() - getPaddingBottom() - dp(8)
                - (xAxis.isEnabled() && xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? textH : 0)
                - (legend.isEnabled() ? textH : 0);
        content.set(left, top, right, bottom);
    }

    private float[] yLabelValues() {
        int n = Math.max(2, axisLeft.getLabelCount());
        float[] values = new float[n];
        for (int i = 0; i < n; i++) {
            // Labels fall at even steps from minY to maxY, so they need not be round (minY 0, maxY
            // 11, six labels: 0, 2.2, 4.4, 6.6, 8.8, 11); MPAndroidChart rounds its label
            // interval.
            values[i] = minY + i * (maxY - minY) / (n - 1);
        }
        return values;
    }

    private void drawAxes(Canvas canvas) {
        paint.setStrokeWidth(dp(0.7f));
        float[] yValues = yLabelValues();
        if (axisLeft.isDrawGridLinesEnabled() && axisLeft.isEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.LTGRAY);
            for (float v : yValues) {
                canvas.drawLine(content.left, py(v), content.right, py(v), paint);
            }
        }
        TreeSet<Float> xs = new TreeSet<Float>();
        for (IDataSet<? extends Entry> set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                xs.add(set.getEntryForIndex(i).getX());
            }
        }
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.LTGRAY);
            for (float x : xs) {
                canvas.drawLine(px(x), content.top, px(x), content.bottom, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        drawYLabels(canvas, axisLeft, yValues, true);
        drawYLabels(canvas, axisRight, yValues, false);
        if (xAxis.isEnabled()) {
            boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(xAxis.getAxisLineColor());
            float lineY = bottom ? content.bottom : content.top;
            canvas.drawLine(content.left, lineY, content.right, lineY, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(dp(xAxis.getTextSize()));
            paint.setTextAlign(Paint.Align.CENTER);
            float textY = bottom ? content.bottom + dp(xAxis.getTextSize()) + dp(3) : content.top - dp(3);
            for (float x : xs) {
                canvas.drawText(axisLabel(xAxis, x), px(x), textY, paint);
            }
        }
    }

    private void drawYLabels(Canvas canvas, YAxis axis, float[] values, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(axis.getAxisLineColor());
        float lineX = left ? content.left : content.right;
        canvas.drawLine(lineX, content.top, lineX, content.bottom, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(axis.getTextColor());
        paint.setTextSize(dp(axis.getTextSize()));
        boolean inside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.INSIDE_CHART;
        if (left) {
            paint.setTextAlign(inside ? Paint.Align.LEFT : Paint.Align.RIGHT);
        } else {
            paint.setTextAlign(inside ? Paint.Align.RIGHT : Paint.Align.LEFT);
        }
        float x = left ? (inside ? content.left + dp(4) : content.left - dp(4))
                : (inside ? content.right - dp(4) : content.right + dp(4));
        for (float v : values) {
            float y = inside ? py(v) - dp(2) : py(v) + dp(axis.getTextSize()) / 3f;
            canvas.drawText(axisLabel(axis, v), x, y, paint);
        }
    }

    private void drawLegend(Canvas canvas) {
        float textSize = dp(legend.getTextSize());
        float y = getHeight() - getPaddingBottom() - dp(4);
        if (legend.isEnabled()) {
            float x = getPaddingLeft() + dp(6);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.LEFT);
            for (IDataSet<? extends Entry> set : data.getDataSets()) {
                paint.setStyle(Paint.Style.FILL);
                // One entry per data set, in its first colour; MPAndroidChart adds a box for each
                // of a set's colours when it has several.
                paint.setColor(set.getColor(0));
                canvas.drawRect(x, y - textSize, x + textSize, y, paint);
                x += textSize + dp(4);
                paint.setColor(legend.getTextColor());
                String label = set.getLabel() == null ? "" : set.getLabel();
                canvas.drawText(label, x, y, paint);
                x += paint.measureText(label) + dp(10);
            }
        }
    }

    /** Draws the value text of an entry above the given point. */
    protected void drawValue(Canvas canvas, IDataSet<? extends Entry> set, Entry e, float x, float y) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(set.getValueTextColor());
        paint.setTextSize(dp(set.getValueTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        // The text always uses format above, never a value formatter of the data set as
        // MPAndroidChart does.
        canvas.drawText(format(e.getY()), x, y - dp(4), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            select(event.getX(), event.getY());
            performClick();
        }
        return true;
    }

    private void select(float tx, float ty) {
        if (selectionListener == null) {
            return;
        }
        Entry best = null;
        double bestDist = Double.MAX_VALUE;
        if (hasEntries() && content.width() > 0 && content.height() > 0) {
            for (IDataSet<? extends Entry> set : data.getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    // The nearest entry is taken by straight pixel distance over all sets;
                    // MPAndroidChart first takes the entries closest in x and then compares
                    // distance.
                    double d = Math.hypot(px(e.getX()) - tx, py(e.getY()) - ty);
                    if (d < bestDist) {
                        bestDist = d;
                        best = e;
                    }
                }
            }
        }
        if (best != null && bestDist <= dp(maxHighlightDistance)) {
            // The Highlight is built without arguments, so it does not describe the entry; no
            // highlight mark is drawn, and tapping the same value again selects it again instead
            // of clearing the selection as in MPAndroidChart.
            selectionListener.onValueSelected(best, new Highlight());
        } else {
            selectionListener.onNothingSelected();
        }
    }
}
