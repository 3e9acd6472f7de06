/*
 * Turns equation text into coefficient maps and solves them: linear systems by LU decomposition,
 * single-unknown polynomials by Laguerre's method, with complex roots formatted for display.
 * parseEquation strips spaces, collapses doubled signs, appends "=0" when no equals sign is given
 * and moves every term to one side. It keys linear terms by unknown name, with constants under the
 * empty key, and keys polynomial terms by exponent strings inserted in ascending order.
 * solveLinearSystem lays the linear maps out as a matrix over the union of unknowns.
 * solvePolynomial reads the map values as an ascending-degree coefficient array, so it depends on
 * the parser's insertion order.
 */
package app.equation

import org.apache.commons.math3.analysis.solvers.LaguerreSolver
import org.apache.commons.math3.complex.Complex
import org.apache.commons.math3.linear.Array2DRowRealMatrix
import org.apache.commons.math3.linear.ArrayRealVector
import org.apache.commons.math3.linear.LUDecomposition
import org.apache.commons.math3.linear.RealMatrix
import java.util.Locale
import kotlin.math.pow

/**
 * Builds the solver with relative accuracy 1e-12 and absolute accuracy 1e-8, and returns every
 * complex root found from the initial guess 0.0.
 */
fun solvePolynomial(equation: Equation): List<Complex> {
    val laguerreSolver = LaguerreSolver(1e-12, 1e-8)
    println("maxEvaluations ${laguerreSolver.max} ${laguerreSolver.min} ${laguerreSolver.maxEvaluations}")
    // solveAllComplex takes coefficients from degree 0 upward; for "x^2-4=0" the parser yields the
    // values 4.0, 0.0, -1.0, giving roots 2 and -2.
    return laguerreSolver.solveAllComplex(equation.terms.values.toDoubleArray(), 0.0).toList()
}

fun List<Equation>.solveSystem(): Map<String, Double> {
    return solveLinearSystem(this)
}

/**
 * Every unknown becomes a column and every equation a row, so the equation count must equal the
 * unknown count; LUDecomposition throws for a non-square matrix, and the solve step throws when
 * the matrix is singular.
 */
fun solveLinearSystem(system: List<Equation>): Map<String, Double> {
    // The result of this type consistency check is not used
    system.isEmpty() && system.all { equation -> equation.equationType == system[0].equationType }

    val unknowns: MutableMap<String, ArrayList<Double>> = mutableMapOf()

    for (equation in system) {
        for (unknownMapping in equation.terms) {
            unknowns[unknownMapping.key] = arrayListOf()
        }
    }

    // Appends one coefficient per equation in system order, with 0.0 where an equation lacks the
    // unknown, so every list has system.size entries; "x+y=3" and "x-y=1" give x [1, 1], y [1, -1]
    // and the constant key [3, 1].
    for (equation in system) {
        for (unknownKey in unknowns.keys) {
            val coefficient = equation.terms[unknownKey] ?: 0.0
            unknowns[unknownKey]?.add(coefficient)
        }
    }

    // Constant terms are stored under the empty key
    val constants: DoubleArray = unknowns.remove("")?.toDoubleArray() ?: DoubleArray(system.size) { 0.0 }

    val vector = ArrayRealVector(constants, false)
    // Each list holds one unknown's coefficients across equations, so transposing makes each row
    // one equation, in the constant vector's order.
    val matrix: RealMatrix = Array2DRowRealMatrix(unknowns.values.map { list -> list.toDoubleArray() }.toTypedArray(), false).transpose()
    val solution = LUDecomposition(matrix).solver.solve(vector).toArray()
    // Names pair with solution entries because the insertion-ordered map yields keys in the same
    // order as the values used for the columns, and removing the constant key leaves that order
    // intact.
    return unknowns.keys.zip(solution.toList()).toMap()
}


fun String.parseEquation(type: EquationType): Equation {
    var formattedSystem = this.replace(" ", "")
    formattedSystem = formattedSystem.replace("+-", "-")
    formattedSystem = formattedSystem.replace("-+", "-")
    formattedSystem = formattedSystem.replace("++", "+")
    formattedSystem = formattedSystem.replace("--", "+")

    // Without '=', the whole text is the left side and the right side is zero, so "2x+1" reads as
    // "2x+1=0".
    if (!formattedSystem.contains('=')) {
        formattedSystem += "=0"
    } else if (formattedSystem.count { it == '=' } > 1) {
        throw IllegalArgumentException("function is not formatted right")
    }

    println(formattedSystem)

    return when (type) {
        EquationType.LINEAR_EQUATION -> {
            // These patterns can match empty strings between terms and at the end, which the blank
            // check below skips; a term is an optional sign, a number and letters, such as
            // "-3.5y".
            val termsRegex = "[\\-+]?[\\d]*[.]?[\\d]*[a-zA-Z]*".toRegex()
            val unknownRegex = "[a-zA-Z_]+".toRegex()
            val coefficientRegex = "[\\-+]?[\\d]*[.]?[\\d]*".toRegex()
            val parsedUnknowns: MutableMap<String, Double> = mutableMapOf()
            val leftSide = formattedSystem.substringBefore('=')
            for (match in termsRegex.findAll(leftSide)) {
                val defTerm = match.value
                if (defTerm.isBlank() || defTerm == "+" || defTerm == "-") {
                    continue
                }
                val unknown = unknownRegex.find(defTerm)?.value
                val unknownExists = unknown != null
                val coefficientMatch = coefficientRegex.find(defTerm)?.value
                // The coefficient pattern matches from the start of the term, so "x" gives "" and
                // "-x" gives "-"; neither parses, so they become 1.0 and -1.0, while "3.5y" gives
                // 3.5.
                var coefficient = if (coefficientMatch == null) {
                    1.0
                } else {
                    try {
                        coefficientMatch.toDouble()
                    } catch (exception: NumberFormatException) {
                        if (coefficientMatch.contains('-')) -1.0 else 1.0
                    }
                }

                // Constants on the left side move to the right side
                if (unknownExists) {
                    coefficient *= 1
                } else {
                    coefficient *= -1
                }

                val identifier: String = unknown ?: ""
                // Repeated unknowns add up, so "x+2x" stores 3.0 under x.
                parsedUnknowns[identifier] = (parsedUnknowns[identifier] ?: 0.0) + coefficient
            }

            val rightSide = formattedSystem.substringAfter('=')
            for (match in termsRegex.findAll(rightSide)) {
                val defTerm = match.value
                if (defTerm.isBlank() || defTerm == "+" || defTerm == "-") {
                    continue
                }
                val unknown = unknownRegex.find(defTerm)?.value
                val unknownExists = unknown != null
                val coefficientMatch = coefficientRegex.find(defTerm)?.value
                var coefficient = try {
                    coefficientMatch?.toDouble() ?: 1.0
                } catch (exception: NumberFormatException) {
                    if (coefficientMatch?.contains('-') == true) -1.0 else 1.0
                }

                // Unknowns on the right side move to the left side
                if (unknownExists) {
                    coefficient *= -1
                } else {
                    coefficient *= 1
                }

                val identifier: String = unknown ?: ""
                parsedUnknowns[identifier] = (parsedUnknowns[identifier] ?: 0.0) + coefficient
            }

            return Equation(EquationType.LINEAR_EQUATION, parsedUnknowns)
        }
        EquationType.POLYNOMIAL_EQUATION -> {
            val termsRegex = "[\\-+]?[\\d]*[.]?[\\d]*([a-zA-Z]*(\\^\\d+)?)?".toRegex()
            val unknownRegex = "[a-zA-Z_]+".toRegex()
            val exponentRegex: Regex = "\\^\\d+".toRegex()
            val coefficientRegex = "[\\-+]?[\\d]*[.]?[\\d]*".toRegex()
            val parsedUnknowns: MutableMap<Double, Double> = mutableMapOf()
            var unknownName: String? = null
            for (match in termsRegex.findAll(formattedSystem.substringBefore('='))) {
                val defTerm = match.value
                if (defTerm.isBlank() || defTerm == "+" || defTerm == "-") {
                    continue
                }
                val unknown: String? = unknownRegex.find(defTerm)?.value
                // The first named unknown on the left fixes the name; a later one that differs
                // ignoring case, as in "x+y", throws, while "x^2+X" is accepted.
                if (unknownName == null) {
                    unknownName = unknown
                }
                if (unknown != null && unknownName?.lowercase(Locale.getDefault()) != unknown.lowercase(Locale.getDefault())) {
                    throw IllegalArgumentException("function has more than one unknown")
                }
                // Constants get exponent 0, an unknown without a caret gets 1, and "x^3" gets 3;
                // only digits follow the caret, so exponents are whole numbers.
                val exponent = if (unknown == null) {
                    0.0
                } else {
                    (exponentRegex.find(defTerm)?.value ?: "^1").substring(1).toDoubleOrNull() ?: 0.0
                }

                val coefficientMatch = coefficientRegex.find(defTerm)?.value
                // Left-side terms are negated and right-side terms kept, so "x^2-4=0" becomes
                // -x^2+4, which has the same roots. A bare unknown gets -1.
                var coefficient = try {
                    when {
                        coefficientMatch?.contains('-') == true -> -coefficientMatch.toDouble()
                        coefficientMatch == null -> -1.0
                        else -> -coefficientMatch.toDouble()
                    }
                } catch (exception: NumberFormatException) {
                    // A lone sign fails to parse: "-x" ends up +1.0 after negation, while "x" or
                    // "+x" ends up -1.0.
                    if (coefficientMatch?.contains('-') == true) 1.0 else -1.0
                }

                parsedUnknowns[exponent] = (parsedUnknowns[exponent] ?: 0.0) + coefficient
            }

            val rightSide = formattedSystem.substringAfter('=')
            var rightUnknownName: String? = null
            for (match in termsRegex.findAll(rightSide)) {
                val defTerm = match.value
                if (defTerm.isBlank() || defTerm == "+" || defTerm == "-") {
                    continue
                }
                val unknown = unknownRegex.find(defTerm)?.value
                if (rightUnknownName == null) {
                    rightUnknownName = unknown
                }
                if (unknown != null && rightUnknownName?.lowercase(Locale.getDefault()) != unknown.lowercase(Locale.getDefault())) {
                    throw IllegalArgumentException("function has more than one unknown")
                }
                val exponent = if (unknown == null) {
                    0.0
                } else {
                    (exponentRegex.find(defTerm)?.value ?: "^1").substring(1).toDoubleOrNull() ?: 0.0
                }
                val coefficientMatch = coefficientRegex.find(defTerm)?.value
                // Right-side terms keep their sign and track their own unknown name: "x" gives
                // 1.0, "-x" gives -1.0, "-2x^2" gives -2.0 at exponent 2.
                val coefficient = try {
                    when {
                        coefficientMatch?.contains('-') == true -> coefficientMatch.toDouble()
                        coefficientMatch == null -> 1.0
                        else -> coefficientMatch.toDouble()
                    }
                } catch (exception: NumberFormatException) {
                    if (coefficientMatch?.contains('-') == true) -1.0 else 1.0
                }

                parsedUnknowns[exponent] = (parsedUnknowns[exponent] ?: 0.0) + coefficient
            }

            // Missing exponents below each found one get a zero coefficient
            val termsMap: MutableMap<String, Double> = mutableMapOf()
            // Exponents are visited in ascending order, so keys always iterate in ascending order.
            // For "x^2+x+1" the keys come out "0.0", "1.0", "2.0", each with -1.0.
            var counter = -1.0
            for ((exponent, coefficient) in parsedUnknowns.toSortedMap()) {
                // ++counter advances before each test, so the loop fills every exponent between
                // the previous one and this one; for exponents {0, 2} it inserts "1.0" with 0.0.
                while (exponent > ++counter) {
                    termsMap[counter.toString()] = 0.0
                }
                termsMap[exponent.toString()] = coefficient
            }

            return Equation(EquationType.POLYNOMIAL_EQUATION, termsMap)
        }
    }
}

/**
 * Rounds each part to decimalPlaces digits with Math.rint, which sends exact halves to the even
 * neighbour, and omits the imaginary part when it rounds to zero; 1.23456-0.5i with 2 places gives
 * "1.23-0.5i".
 */
fun Complex.formatComplex(decimalPlaces: Int): String {
    val decimalMultiplier = 10.0.pow(decimalPlaces)
    val rounded = Pair(Math.rint(real * decimalMultiplier) / decimalMultiplier, Math.rint(imaginary * decimalMultiplier) / decimalMultiplier)
    val imaginaryTerm = if (rounded.second != 0.0) "${if (rounded.second > 0.0) "+" else ""}${rounded.second}i" else ""

    return "${rounded.first}${imaginaryTerm}"
}
