// Stand-in for MPAndroidChart (see Chart.java).
package com.github.mikephil.charting.charts;

import android.content.Context;

import com.github.mikephil.charting.data.LineData;

/**
 * A line chart built straight on Chart, unlike MPAndroidChart, whose LineChart extends
 * BarLineChartBase.
 */
public class LineChart extends Chart<LineData> {
    public LineChart(Context context) {
        super(context);
    }
}
