/*
 * Drives the regression page as a user would: four points on y = x² + 1 are typed in, the
 * quadratic equation is chosen and Calculate is tapped. The test then checks the result layout's
 * text and line chart. The activity is then paused, saved and stopped, and a fresh Screen on the
 * same page must show the chosen equation and the same rows again.
 */
package app.distribution

import android.os.Bundle
import android.text.Spanned
import android.text.style.SuperscriptSpan
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.github.mikephil.charting.charts.LineChart
import com.renvovan.statcalc.R
import com.renvovan.statcalc.Screen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegressionFragmentTest {

    @Test
    fun aQuadraticFitShowsItsFormulaAndChartAndComesBackOnTheNextStart() {
        val screen = Screen(2)
        val points = listOf("0" to "1", "1" to "2", "2" to "5", "3" to "10")
        screen.enterRows(points.map { (x, y) -> listOf(x, y) })
        screen.choose(R.id.equationSpinner, "Quadratic")
        screen.tap(R.id.calculateButton)

        val layout = screen.view.findViewById<LinearLayout>(R.id.resultLayout)
        val text = (layout.getChildAt(0) as TextView).text as Spanned
        // The exponent appears in the plain text as a bare 2 after X; only the superscript span
        // checked next marks it as a power.
        assertEquals("Y = 1.0  + 1.0 X2\nStandard Error = 0.0\nCoef. of Correlation = 1.0", text.toString())
        val exponent = text.getSpans(0, text.length, SuperscriptSpan::class.java).single()
        assertEquals("2", text.subSequence(text.getSpanStart(exponent), text.getSpanEnd(exponent)).toString())

        val (input, fitted) = (layout.getChildAt(1) as LineChart).data!!.dataSets
        assertEquals(listOf(0f to 1f, 1f to 2f, 2f to 5f, 3f to 10f), input.entries.map { it.x to it.y })
        assertEquals(50, fitted.entries.size)
        fitted.entries.forEach { assertEquals(it.x * it.x + 1, it.y, 1e-4f) }

        screen.controller.pause().saveInstanceState(Bundle()).stop()
        val next = Screen(2)
        assertEquals("Quadratic", next.view.findViewById<Spinner>(R.id.equationSpinner).selectedItem)
        // Restored values come back written as doubles, and each row's third text is its Remove
        // button's label.
        assertEquals(points.map { (x, y) -> listOf("$x.0", "$y.0", "Remove") }, next.rows(R.id.dataList))
    }
}
