/*
 * Stand-in for MPAndroidChart's IDataSet: what a chart reads from a data set to draw it.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IDataSet<T extends Entry> {

    String getLabel();

    int getEntryCount();

    T getEntryForIndex(int index);

    int getColor(int index);

    float getValueTextSize();

    int getValueTextColor();

    boolean isDrawValuesEnabled();

    void setValueTextSize(float size);

    void setDrawValues(boolean enabled);
}
