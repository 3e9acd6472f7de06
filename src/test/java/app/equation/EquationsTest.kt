/*
 * Checks how equation text is parsed into a map of terms, how linear systems are solved and
 * polynomial roots found, and how complex roots are formatted. For a linear equation, the map
 * holds each unknown's coefficient on the left and, under the empty key, the constant moved to the
 * right side. For a polynomial, the keys are degrees written as doubles and the values are the
 * coefficients moved to the right side.
 */
package app.equation

import org.apache.commons.math3.complex.Complex
import org.apache.commons.math3.linear.SingularMatrixException
import org.junit.Assert.assertEquals
import org.junit.Test
import java.security.InvalidParameterException

class EquationsTest {
    private fun linear(text: String) = text.parseEquation(EquationType.LINEAR_EQUATION).terms
    private fun polynomial(text: String) = text.parseEquation(EquationType.POLYNOMIAL_EQUATION).terms

    @Test
    fun linearTermsFoldSignsMoveSidesAndAddUp() {
        // 5x + 3 = 7 becomes 5x = 4; with no equals sign, as in the next case, the right side is
        // zero, so x + 3 gives −3.
        assertEquals(mapOf("x" to 5.0, "" to 4.0), linear("2x+3x+3=7"))
        assertEquals(mapOf("x" to 1.0, "" to -3.0), linear("x - -3"))
        assertEquals(mapOf("x" to 1.0, "y" to -1.0, "" to -2.5), linear("x+2.5=y"))
        assertEquals(mapOf("x" to -1.0, "" to 0.0), linear("-x=0"))
    }

    @Test
    fun polynomialTermsAreNegatedOnTheLeftAndFilledInAscendingOrder() {
        // Every term is moved right: x² − 4 = 0 becomes 0 = −x² + 4, and the missing degree 1 is
        // filled with zero.
        assertEquals(mapOf("0.0" to 4.0, "1.0" to 0.0, "2.0" to -1.0), polynomial("x^2-4=0"))
        assertEquals(mapOf("0.0" to -1.0, "1.0" to -1.0, "2.0" to -1.0), polynomial("x^2+x+1"))
        assertEquals(mapOf("0.0" to 0.0, "1.0" to -1.0, "2.0" to -1.0, "3.0" to 0.0, "4.0" to -1.0), polynomial("x^2+x+x^4=0"))
        assertEquals(mapOf("0.0" to 9.0, "1.0" to 0.0, "2.0" to -1.0), polynomial("X^2=9"))
    }

    @Test(expected = IllegalArgumentException::class)
    fun twoEqualSignsAreRejected() {
        linear("x=1=2")
    }

    @Test(expected = IllegalArgumentException::class)
    fun aPolynomialWithTwoUnknownsIsRejected() {
        polynomial("x^2+y=0")
    }

    @Test
    fun aLinearSystemSolvesForEachUnknown() {
        val system = listOf("2x+y=5", "x-y=1").map { it.parseEquation(EquationType.LINEAR_EQUATION) }
        assertEquals(mapOf("x" to 2.0, "y" to 1.0), system.solveSystem().mapValues { Math.rint(it.value * 1e9) / 1e9 })
        // No equation has a constant: the constants are one zero per equation.
        val homogeneous = listOf("x=y", "x=2y").map { it.parseEquation(EquationType.LINEAR_EQUATION) }
        // Adding 0.0 turns a negative zero into 0.0, which the map comparison would otherwise tell
        // apart from 0.0.
        assertEquals(mapOf("x" to 0.0, "y" to 0.0), homogeneous.solveSystem().mapValues { it.value + 0.0 })
    }

    @Test(expected = SingularMatrixException::class)
    fun aSystemWithNoSingleSolutionThrows() {
        // The second equation is twice the first, so the coefficient matrix is singular.
        listOf("x+y=1", "2x+2y=2").map { it.parseEquation(EquationType.LINEAR_EQUATION) }.solveSystem()
    }

    @Test
    fun rootsOfAPolynomialAreComplexWhereSo() {
        val roots = "x^2+1=0".parseEquation(EquationType.POLYNOMIAL_EQUATION).findRoots().map { it.formatComplex(3) }
        assertEquals(setOf("0.0+1.0i", "0.0-1.0i"), roots.toSet())
        // x³ − 3x² − 4x + 12 = (x − 3)(x² − 4); real roots print without an imaginary part.
        assertEquals(setOf("-2.0", "2.0", "3.0"), "x^3-3x^2-4x+12=0".parseEquation(EquationType.POLYNOMIAL_EQUATION).findRoots().map { it.formatComplex(3) }.toSet())
    }

    @Test(expected = IllegalArgumentException::class)
    fun onlyPolynomialsHaveRoots() {
        linear("x=1").let { Equation(EquationType.LINEAR_EQUATION, it).findRoots() }
    }

    @Test
    fun formatComplexRoundsHalfToEvenAndDropsAZeroImaginaryPart() {
        assertEquals("1.0-2.0i", Complex(1.0, -2.0).formatComplex(3))
        assertEquals("0.2", Complex(0.25, 0.00001).formatComplex(1))
    }

    @Test
    fun onlyTheStoredCodesMapBackToTypes() {
        assertEquals(EquationType.LINEAR_EQUATION, EquationType.fromDegree(0))
        assertEquals(EquationType.POLYNOMIAL_EQUATION, EquationType.fromDegree(1))
        try {
            EquationType.fromDegree(2)
            throw AssertionError("2 was accepted")
        } catch (expected: InvalidParameterException) {
        }
    }
}
