// Stand-in for MPAndroidChart (see charts/Chart.java): entries, data sets and chart data, held as
// the app gives them.
package com.github.mikephil.charting.data

open class Entry(val x: Float, val y: Float)

class BarEntry(x: Float, y: Float) : Entry(x, y)

open class DataSet<T : Entry>(val entries: List<T>, val label: String) {
    private var colorList: List<Int> = listOf(0xFF8CEAFF.toInt())
    val colors: List<Int> get() = colorList
    var isDrawValuesEnabled = true
        private set

    fun setColors(colors: List<Int>) {
        colorList = colors
    }

    fun setDrawValues(enabled: Boolean) {
        isDrawValuesEnabled = enabled
    }
}

class BarDataSet(entries: List<BarEntry>, label: String) : DataSet<BarEntry>(entries, label)

class LineDataSet(entries: List<Entry>, label: String) : DataSet<Entry>(entries, label) {
    var isDrawCirclesEnabled = true
        private set

    fun setDrawCircles(enabled: Boolean) {
        isDrawCirclesEnabled = enabled
    }
}

/**
 * Holds the sets only; the library also computes their minimum and maximum values.
 */
open class ChartData<T : DataSet<*>>(vararg dataSets: T) {
    val dataSets: List<T> = dataSets.toList()
}

class BarData(vararg dataSets: BarDataSet) : ChartData<BarDataSet>(*dataSets)

class LineData(vararg dataSets: LineDataSet) : ChartData<LineDataSet>(*dataSets)
