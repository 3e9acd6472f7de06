// Stand-in for MPAndroidChart (see charts/Chart.java): a palette of colours for data sets.
package com.github.mikephil.charting.utils

import android.graphics.Color

object ColorTemplate {
    @JvmField
    val VORDIPLOM_COLORS = intArrayOf(
        Color.rgb(192, 255, 140), Color.rgb(255, 247, 140), Color.rgb(255, 208, 140),
        Color.rgb(140, 234, 255), Color.rgb(255, 140, 157)
    )
}
