// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: the
// chart views hold the data and description the app gives them; nothing is rendered.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.ChartData;

public abstract class Chart<T extends ChartData<?>> extends View {
    private T mData;
    private final Description mDescription = new Description();

    public Chart(Context context) {
        super(context);
    }

    public T getData() {
        return mData;
    }

    /**
     * Only stores the data; the library also recalculates and redraws.
     */
    public void setData(T data) {
        mData = data;
    }

    public Description getDescription() {
        return mDescription;
    }
}
