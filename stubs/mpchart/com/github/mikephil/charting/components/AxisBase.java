/*
 * Stand-in for MPAndroidChart's AxisBase: keeps an axis's grid, label count, value formatter, line
 * colour and minimum spacing.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase extends ComponentBase {

    private boolean drawGridLines = true;
    private int labelCount = 6;
    private IAxisValueFormatter valueFormatter;
    private int axisLineColor = Color.GRAY;
    private float spaceMin;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setLabelCount(int count) {
        labelCount = count;
    }

    /** Labels are not forced: the stand-in spreads its labels evenly either way. */
    public void setLabelCount(int count, boolean force) {
        labelCount = count;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** The formatter given, or null when labels use the plain number. */
    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public void setSpaceMin(float space) {
        spaceMin = space;
    }

    public float getSpaceMin() {
        return spaceMin;
    }
}
