/*
 * Fits each regression model to points it passes through exactly. Each case checks the printed
 * formula, a prediction at a further x, a zero standard error and a correlation of one.
 */
package app.equation

import app.equation.RegressionModel.Fitter
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.math.E
import kotlin.math.exp

class RegressionModelTest {
    private fun RegressionModel.at(vararg x: Double) = predict(x.toList())

    private fun assertExact(model: RegressionModel, formula: String, x: Double, y: Double) {
        assertEquals(formula, model.formula)
        assertEquals(y, model.at(x)[0], 1e-9)
        assertEquals(0.0, model.standardError, 0.0)
        assertEquals(1.0, model.coefficientOfCorrelation, 1e-9)
    }

    @Test
    fun eachFitFindsDataItFitsExactly() {
        assertExact(Fitter.fitPower(listOf(1.0, 2.0), listOf(2.0, 8.0), 3), "Y = 2.0 X^(2.0)", 3.0, 18.0)
        assertExact(Fitter.fitAbExponential(listOf(0.0, 1.0), listOf(3.0, 6.0), 3), "Y = 3.0 . 2.0^(X)", 2.0, 12.0)
        assertExact(Fitter.fitEExponential(listOf(0.0, 1.0), listOf(3.0, 3 * exp(2.0)), 3), "Y = 3.0e^(2.0X)", 2.0, 3 * exp(4.0))
        assertExact(Fitter.fitLogarithmic(listOf(1.0, E), listOf(2.0, 5.0), 3), "Y = 2.0 + 3.0 lnX", E * E, 8.0)
        // Y = 1 + 2/X gives 3 at X = 1, 2 at X = 2 and 1.5 at X = 4.
        assertExact(Fitter.fitHyperbolic(listOf(1.0, 2.0), listOf(3.0, 2.0), 3), "Y = 1.0 + (2.0)/(X)", 4.0, 1.5)
    }

    @Test
    fun polynomialFitsSolveTheNormalEquations() {
        assertExact(Fitter.fitPolynomial(listOf(1.0, 2.0, 3.0), listOf(3.0, 5.0, 7.0), 1, 3), "Y = 1.0 + 2.0 X", 4.0, 9.0)
        // y = 1 - 2x + 3x²
        val x = listOf(-1.0, 0.0, 1.0, 2.0)
        // At X = 3: 1 − 6 + 27 = 22. A negative coefficient is printed with its own sign and no
        // plus.
        assertExact(Fitter.fitPolynomial(x, x.map { 1 - 2 * it + 3 * it * it }, 2, 3), "Y = 1.0 -2.0 X + 3.0 X^(2)", 3.0, 22.0)
    }

    @Test
    fun theTableRowDropsTheFormulasBrackets() {
        val model = Fitter.fitHyperbolic(listOf(1.0, 2.0), listOf(3.0, 2.0), 3)
        assertEquals(Triple("Y = 1.0 + 2.0/X", 0.0, 1.0), model.toTriple())
    }

    @Test
    fun onlyARateOfOneIsLeftOutOfTheFormula() {
        val model = Fitter.fitEExponential(listOf(0.0, 1.0), listOf(2.0, 2 * E), 3)
        // A rate of exactly 1 leaves a blank where the number would be, while −0.5 is written out.
        assertEquals("Y = 2.0e^( X)", model.formula)
        assertEquals(2 * exp(3.0), model.at(3.0)[0], 1e-9)
        assertEquals("Y = 2.0e^(-0.5X)", Fitter.fitEExponential(listOf(0.0, 1.0), listOf(2.0, 2 * exp(-0.5)), 3).formula)
    }
}
