/*
 * Stand-in for MPAndroidChart's LineDataProvider: the chart an IFillFormatter is given (the
 * stand-in draws no fill, so it calls no fill formatter).
 */
package com.github.mikephil.charting.interfaces.dataprovider;

public interface LineDataProvider {
}
