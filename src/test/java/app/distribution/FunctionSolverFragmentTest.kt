/*
 * Robolectric tests of the equation page. A helper clears the list and types one equation per row,
 * and the tests then compute and read the single result text or the snackbar. They cover a linear
 * system, polynomial roots, what survives rotation and a fresh start, a stored empty list, and how
 * removal renumbers and blanks rows.
 */
package app.distribution

import android.content.Context
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.renvovan.statcalc.R
import com.renvovan.statcalc.Screen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FunctionSolverFragmentTest {

    private fun Screen.enter(vararg equations: String) {
        // Clear must leave exactly one blank row, since the first equation goes into row 0 without
        // an add.
        tap(R.id.clearFunctionsButton)
        equations.forEachIndexed { i, equation ->
            if (i > 0) tap(R.id.addFunctionButton)
            (Screen.find(row(R.id.functionsList, i)) { it is EditText } as EditText).setText(equation)
        }
    }

    private fun Screen.result() = texts(view.findViewById<LinearLayout>(R.id.resultsContainer)).single()

    @Test
    fun aLinearSystemAndAPolynomialAreSolvedAndComeBackOnTheNextStart() {
        val screen = Screen(3)
        screen.enter("2x+y=5", "x-y=1")
        // Each row shows its 1-based number, the equation and a remove button.
        assertEquals(listOf(listOf("1", "2x+y=5", "Remove"), listOf("2", "x-y=1", "Remove")), screen.rows(R.id.functionsList))
        screen.tap(R.id.computeButton)
        // Adding the two equations gives 3x = 6, so x = 2 and y = 5 - 4 = 1. The text starts and
        // ends with a newline.
        assertEquals("\nx = 2.0\ny = 1.0\n", screen.result())

        // Turned, the page shows the result in a text view of the new activity.
        screen.controller.recreate()
        val turned = screen.controller.get().supportFragmentManager.fragments.first { it is FunctionSolverFragment }
        val shown = turned.requireView().findViewById<LinearLayout>(R.id.resultsContainer).getChildAt(0) as TextView
        assertEquals("\nx = 2.0\ny = 1.0\n" to screen.controller.get(), shown.text.toString() to shown.context)

        screen.choose(R.id.functionTypeSpinner, "Polynomial")
        screen.enter("x^2+1=0", "x^2=4")
        screen.tap(R.id.computeButton)
        val lines = screen.result().lines()
        assertEquals(listOf("", "Function 1 roots:"), lines.take(2))
        // Roots are compared as sets because their order is not checked; x² + 1 = 0 gives ±i.
        assertEquals(setOf("0.0+1.0i", "0.0-1.0i"), lines.subList(2, 4).toSet())
        assertEquals("Function 2 roots:", lines[4])
        assertEquals(setOf("-2.0", "2.0"), lines.subList(5, 7).toSet())

        screen.controller.pause().saveInstanceState(Bundle()).stop()
        val next = Screen(3)
        assertEquals("Polynomial", next.view.findViewById<Spinner>(R.id.functionTypeSpinner).selectedItem)
        // The spinner choice and the equations come back on a new start.
        assertEquals(listOf("x^2+1=0", "x^2=4"), next.rows(R.id.functionsList).map { it[1] })
    }

    @Test
    fun aWronglyFormattedEquationIsNamedAndASingularSystemReported() {
        val screen = Screen(3)
        screen.enter("x+y=1", "x=y=2")
        screen.tap(R.id.computeButton)
        // Two equals signs make the second equation malformed, and it is reported by its 1-based
        // position.
        assertEquals("function number 2 is wrongly formatted", screen.snackbar())

        screen.enter("x+y=1", "2x+2y=2")
        screen.tap(R.id.computeButton)
        // The second equation is twice the first, so the coefficient matrix is singular.
        assertEquals("Error: matrix is singular", screen.snackbar())
    }

    @Test
    fun aStoredEmptyListShowsNoRowsUntilOneIsAdded() {
        // An empty list is stored under FunctionSolverFunctions and committed synchronously before
        // the page starts, so the page begins with no rows.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainPref", Context.MODE_PRIVATE).edit()
            .putString("FunctionSolverFunctions", "{\"functions\":[]}").commit()
        val screen = Screen(3)
        assertEquals(emptyList<List<String>>(), screen.rows(R.id.functionsList))
        screen.tap(R.id.addFunctionButton)
        // Adding to an empty list gives one blank row numbered 1.
        assertEquals(listOf(listOf("1", "", "Remove")), screen.rows(R.id.functionsList))
    }

    @Test
    fun removingTheLastFunctionBlanksItAndNumbersFollowPositions() {
        val screen = Screen(3)
        screen.enter("a=1", "b=2", "c=3")
        Screen.find(screen.row(R.id.functionsList, 0)) { it is android.widget.ImageButton }!!.performClick()
        // Removing row 0 renumbers the remaining rows by position.
        assertEquals(listOf(listOf("1", "b=2", "Remove"), listOf("2", "c=3", "Remove")), screen.rows(R.id.functionsList))
        screen.tap(R.id.removeFunctionButton)
        screen.tap(R.id.removeFunctionButton)
        // The first remove drops a row. The second, on the last row, blanks it instead of removing
        // it.
        assertEquals(listOf(listOf("1", "", "Remove")), screen.rows(R.id.functionsList))
    }
}
