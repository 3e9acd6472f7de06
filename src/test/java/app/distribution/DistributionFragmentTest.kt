/*
 * Robolectric tests of the distribution page. They pick a distribution by name, type its
 * parameters and choose a less-than, greater-than or between bound. They then read the result
 * card, the parameter labels or the snackbar shown for rejected input, and check that the choices
 * come back on a new start.
 */
package app.distribution

import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.renvovan.statcalc.R
import com.renvovan.statcalc.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DistributionFragmentTest {

    private fun Screen.result() = (view.findViewById<LinearLayout>(R.id.distribution_placeholder).getChildAt(0) as TextView).text.toString()

    private fun Screen.calculate(name: String, vararg parameters: String) {
        choose(R.id.distribution_distribution_spinner, name)
        // zip stops at the shorter list, so fields beyond the given parameters keep their earlier
        // text.
        listOf(R.id.distribution_param1, R.id.distribution_param2, R.id.distribution_param3).zip(parameters).forEach { (id, p) -> type(id, p) }
        tap(R.id.distribution_calculate)
    }

    @Test
    fun aRealAndAnIntegerDistributionFillTheResultCardAndTheInputsComeBack() {
        val screen = Screen(0)
        screen.tap(R.id.distribution_less_than_label)
        screen.type(R.id.distribution_less_than, "1.96")
        screen.calculate("Normal distribution", "0", "1")
        // P(Z < 1.96) = 0.975, and the density at 1.96 is about 0.0584, shown to the default three
        // places.
        assertEquals("P = 0.975\nPDF of x = 0.058\nNumerical Mean = 0.0\nNumerical Variance = 1.0\n" +
            "Support Lower Bound = -Infinity\nSupport Upper Bound = Infinity\n", screen.result())

        screen.tap(R.id.distribution_greater_than)
        screen.type(R.id.distribution_greater_than, "1")
        screen.calculate("Binomial distribution", "2", "0.5")
        // With n 2, p 0.5 and x 1, P = P(X ≥ 1) = 0.75 and P(X = 1) = 0.5. Their difference, 0.25,
        // is P(X > 1).
        assertEquals("P = 0.75\nP-P(X=x) = 0.25\nProbability of x = 0.5\nNumerical Mean = 1.0\nNumerical Variance = 0.5\n" +
            "Support Lower Bound = 0\nSupport Upper Bound = 2\n", screen.result())

        screen.controller.pause().saveInstanceState(Bundle()).stop()
        val next = Screen(0)
        assertEquals("Binomial distribution", next.view.findViewById<Spinner>(R.id.distribution_distribution_spinner).selectedItem)
        // Both bound fields are restored, including the less-than value from the earlier
        // calculation.
        assertEquals(listOf("1.96", "1"), listOf(R.id.distribution_less_than, R.id.distribution_greater_than).map { next.view.findViewById<EditText>(it).text.toString() })
    }

    @Test
    fun everyNameInTheSpinnerSetsItsLabelsAndComputes() {
        val screen = Screen(0)
        // One calculation runs first so the result holder already has the text view the loop
        // blanks.
        screen.calculate("Beta distribution", "1", "1")
        val label = screen.view.findViewById<TextView>(R.id.distribution_parameter_1_label)
        for (name in screen.activity.resources.getStringArray(R.array.distributions_names)) {
            // Both are blanked each round so the checks below prove this name wrote them.
            label.text = ""
            (screen.view.findViewById<LinearLayout>(R.id.distribution_placeholder).getChildAt(0) as TextView).text = ""
            // valid for all 23: p = 1 and 1 <= mode <= upper, 1 trial, 1 element
            screen.calculate(name, "1", "1", "1.5")
            assertTrue(name, label.text.isNotEmpty())
            assertTrue(name, screen.result().contains("Numerical Mean"))
        }
    }

    @Test
    fun rejectedParametersShowTheFragmentsOwnMessage() {
        val screen = Screen(0)
        screen.calculate("Normal distribution", "0", "-1")
        // A negative standard deviation is caught and reported in the page's own wording.
        assertEquals("Standard deviation must be positive and greater than 0", screen.snackbar())

        screen.tap(R.id.distribution_between_label)
        screen.type(R.id.distribution_between_0, "2")
        screen.type(R.id.distribution_between_1, "1")
        screen.calculate("Binomial distribution", "4", "0.5")
        // In between mode, an x0 above x1 is rejected with its own message.
        assertEquals("x0 must be less than x1", screen.snackbar())
    }
}
