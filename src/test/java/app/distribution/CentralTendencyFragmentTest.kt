/*
 * Robolectric tests that drive the central-tendency page through the shared Screen helper. They
 * type rows of values and frequencies, press calculate or generate, pick an entry from the popup,
 * and read the text or chart placed in the result holder. They also check what survives a
 * rotation, what a fresh start restores from saved rows, and how row removal and clearing behave.
 */
package app.distribution

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.renvovan.statcalc.R
import com.renvovan.statcalc.Screen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CentralTendencyFragmentTest {

    /**
     * Each row gets its value and, when frequencies are given, the frequency at the same index;
     * otherwise listOfNotNull leaves one cell per row.
     */
    private fun Screen.enter(values: List<String>, frequencies: List<String>? = null) =
        enterRows(values.mapIndexed { i, value -> listOfNotNull(value, frequencies?.get(i)) })

    private fun Screen.result() = texts(view.findViewById(R.id.placeHolder))

    private fun Screen.chart() = view.findViewById<FrameLayout>(R.id.placeHolder).getChildAt(0)

    @Test
    fun typedRowsGiveEveryStatisticAndComeBackOnTheNextStart() {
        // Page 1 of MainActivity's pager is the central-tendency page.
        val screen = Screen(1)
        screen.enter(listOf("2", "4", "6"), listOf("1", "1", "1"))
        screen.tap(R.id.calculateButton)
        screen.pickFromPopup("All")
        // Sample statistics of 2, 4, 6: mean 12 / 3 = 4, geometric cube root of 48 = 3.634,
        // quadratic root of 56 / 3 = 4.32, harmonic 3 / (1/2 + 1/4 + 1/6) = 3.273. Squared
        // deviations give 8 / (3 - 1) = 4 for the variance, deviation 2, and coefficient 2 / 4 =
        // 0.5. Every value occurs once, so all three are modes.
        assertEquals(listOf(
            "Arithmetic mean = 4.0\nGeometric mean = 3.634\nQuadratic mean = 4.32\nHarmonic mean = 3.273\n" +
                "Mode = 2.0, 4.0, 6.0\nMedian = 4.0\nMean deviation = 1.333\nStandard deviation = 2.0\n" +
                "Variance = 4.0\nCoefficient of variation = 0.5"
        ), screen.result())

        // With the sample switch off the variance divides by n instead: 8 / 3 = 2.667.
        screen.view.findViewById<Switch>(R.id.sampleSwitch).isChecked = false
        screen.tap(R.id.calculateButton)
        screen.pickFromPopup("Variance")
        assertEquals(listOf("Variance = 2.667"), screen.result())

        // Turned, the page shows the result in a text view of the new activity.
        screen.controller.recreate()
        val turned = screen.controller.get().supportFragmentManager.fragments.first { it is CentralTendencyFragment }
        val shown = turned.requireView().findViewById<FrameLayout>(R.id.placeHolder).getChildAt(0) as TextView
        // Pairing the text with its context also proves the view belongs to the recreated
        // activity.
        assertEquals("Variance = 2.667" to screen.controller.get(), shown.text.toString() to shown.context)

        screen.controller.pause().saveInstanceState(Bundle()).stop()
        val next = Screen(1)
        // Rows saved on stop come back formatted as doubles, and the switch keeps its unchecked
        // state.
        assertEquals(listOf(listOf("2.0", "1.0", "Remove"), listOf("4.0", "1.0", "Remove"), listOf("6.0", "1.0", "Remove")), next.rows(R.id.dataList))
        assertEquals(false, next.view.findViewById<Switch>(R.id.sampleSwitch).isChecked)
    }

    @Test
    fun frequenciesThatAreNotAllOneGroupTheData() {
        val screen = Screen(1)
        screen.enter(listOf("10", "20", "30"), listOf("2", "5", "3"))
        screen.tap(R.id.calculateButton)
        screen.pickFromPopup("Mode")
        // 26 agrees with the grouped mode 20 + (5 - 2) / ((5 - 2) + (5 - 3)) × 10. This takes the
        // most frequent value as lower bound and the spacing of 10 as class width.
        assertEquals(listOf("Mode = 26.0"), screen.result())

        // Frequencies that add up to the count but are not all one still weigh: (2 + 3) / 3
        screen.enter(listOf("1", "2", "3"), listOf("2", "0", "1"))
        screen.tap(R.id.calculateButton)
        screen.pickFromPopup("Arithmetic mean")
        assertEquals(listOf("Arithmetic mean = 1.667"), screen.result())
    }

    @Test
    fun histogramBinsTheValuesIntoClassesWhenFrequenciesAreOff() {
        val screen = Screen(1)
        screen.enter(listOf("2", "4", "6", "3"))
        screen.view.findViewById<Switch>(R.id.dataEnabledSwitch).isChecked = false
        screen.type(R.id.numClassesInput, "3")
        screen.tap(R.id.generateButton)
        screen.pickFromPopup("Histogram")
        val bars = (screen.chart() as BarChart).data!!.dataSets.single().entries.map { it.x to it.y }
        // width round(4 * 10 / 2) / 10 = 2: [2, 4) holds 2 and 3, [4, 6) holds 4, [6, 8) holds the maximum
        assertEquals(listOf(2f to 2f, 4f to 1f, 6f to 1f), bars)

        screen.tap(R.id.generateButton)
        screen.pickFromPopup("Cumulative frequency")
        val (cumulative, remaining) = (screen.chart() as LineChart).data!!.dataSets.map { set -> set.entries.map { it.x to it.y } }
        // Both lines start at x 0, and each remaining count is the total 4 minus the cumulative
        // count at the same x.
        assertEquals(listOf(0f to 0f, 2f to 2f, 4f to 3f, 6f to 4f), cumulative)
        assertEquals(listOf(0f to 4f, 2f to 2f, 4f to 1f, 6f to 0f), remaining)

        // Equal values get a width of a tenth, and a count below two falls back to six classes.
        screen.enter(listOf("5", "5", "5"))
        screen.type(R.id.numClassesInput, "1")
        screen.tap(R.id.generateButton)
        screen.pickFromPopup("Histogram")
        // All three fives fall in the first of the six classes.
        assertEquals(listOf(3f, 0f, 0f, 0f, 0f, 0f), (screen.chart() as BarChart).data!!.dataSets.single().entries.map { it.y })
    }

    @Test
    fun aStatisticThatFailsShowsItsMessageInPlaceOfAValue() {
        val screen = Screen(1)
        screen.enter(listOf("5"), listOf("3"))
        screen.tap(R.id.calculateButton)
        screen.pickFromPopup("Mode")
        // With a single row Mode fails, and the exception's message replaces the value on its
        // line.
        assertEquals(listOf("Mode = Index: 1, Size: 1"), screen.result())
    }

    @Test
    fun removingRowsKeepsTheLastOneAsAResetRow() {
        val screen = Screen(1)
        screen.enter(listOf("7", "8"), listOf("2", "3"))
        Screen.find(screen.row(R.id.dataList, 0)) { it is android.widget.ImageButton }!!.performClick()
        assertEquals(listOf(listOf("8", "3", "Remove")), screen.rows(R.id.dataList))
        Screen.find(screen.row(R.id.dataList, 0)) { it is android.widget.ImageButton }!!.performClick()
        // Removing the only row resets it to value 0 and frequency 1 instead of emptying the list.
        // Clear, by contrast, resets it to 1 and 1.
        assertEquals(listOf(listOf("0.0", "1.0", "Remove")), screen.rows(R.id.dataList))
        screen.tap(R.id.clearButton)
        assertEquals(listOf(listOf("1.0", "1.0", "Remove")), screen.rows(R.id.dataList))
    }
}
