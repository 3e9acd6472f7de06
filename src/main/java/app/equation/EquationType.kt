/*
 * Tags equations as linear or polynomial, each with an integer code, and maps a code back to its
 * tag, throwing InvalidParameterException for any other value.
 */
package app.equation

import java.security.InvalidParameterException

enum class EquationType(val degree: Int) {
    LINEAR_EQUATION(0),
    POLYNOMIAL_EQUATION(1),
    ;

    companion object {
        fun fromDegree(n: Int): EquationType {
            return when (n) {
                LINEAR_EQUATION.degree -> LINEAR_EQUATION
                POLYNOMIAL_EQUATION.degree -> POLYNOMIAL_EQUATION
                else -> throw InvalidParameterException("Wrong equation n $n")
            }
        }
    }
}
