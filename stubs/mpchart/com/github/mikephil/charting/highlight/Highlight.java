/*
 * Stand-in for MPAndroidChart's Highlight: the selection handed to OnChartValueSelectedListener
 * with the selected entry.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {
}
