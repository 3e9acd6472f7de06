// Stand-in for MPAndroidChart (see charts/Chart.java): a chart's description text.
package com.github.mikephil.charting.components

class Description {
    var text: String = "Description Label"
}
