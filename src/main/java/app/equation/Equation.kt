/*
 * Holds an equation's kind and named numeric terms, and finds complex roots only for polynomial
 * equations by passing itself to solvePolynomial.
 */
package app.equation

import org.apache.commons.math3.complex.Complex

data class Equation(
    val equationType: EquationType,
    val terms: Map<String, Double>,
) {
    fun findRoots(): List<Complex> {
        if (equationType != EquationType.POLYNOMIAL_EQUATION) {
            throw IllegalArgumentException("Can't find root for non-Polynomial equation")
        }

        val results = solvePolynomial(this)
        return results.toList()
    }
}
