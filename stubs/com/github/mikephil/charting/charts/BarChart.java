// Stand-in for MPAndroidChart (see Chart.java): a bar chart keeps its bar settings.
package com.github.mikephil.charting.charts;

import android.content.Context;

import com.github.mikephil.charting.data.BarData;

public class BarChart extends Chart<BarData> {
    /**
     * Kept only; the library draws with these settings.
     */
    private boolean mFitBars;
    private boolean mDrawBarShadow;

    public BarChart(Context context) {
        super(context);
    }

    public void setFitBars(boolean enabled) {
        mFitBars = enabled;
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }
}
