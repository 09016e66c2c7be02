/*
 * Stand-in for MPAndroidChart's LineDataSet: a series drawn as a line, keeping its line and circle
 * settings; lines are straight, unfilled and not highlighted, so the other settings are ignored.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    public enum Mode {
        LINEAR
    }

    private boolean drawCircles = true;
    private float lineWidth = 1f;
    private float circleRadius = 4f;
    private int circleColor = Color.rgb(140, 234, 255);

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    /**
     * Ignored here, unlike MPAndroidChart, where the mode picks linear, stepped or bezier lines.
     */
    public void setMode(Mode mode) {
    }

    public void setCubicIntensity(float intensity) {
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    @Override
    public float getCircleRadius() {
        return circleRadius;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    @Override
    public int getCircleColor() {
        return circleColor;
    }

    /**
     * Ignored here, as are the fill and highlight setters below; MPAndroidChart keeps them.
     */
    public void setHighLightColor(int color) {
    }

    public void setFillColor(int color) {
    }

    public void setFillAlpha(int alpha) {
    }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
    }

    public void setFillFormatter(IFillFormatter formatter) {
    }
}
