/*
 * Fits six kinds of curve to paired x/y samples and keeps each result as a model that can predict
 * y for new x values. Each fit in the Fitter companion first finds coefficients: a matrix
 * least-squares solve for polynomials, and a straight-line regression on ln- or
 * reciprocal-transformed data for the other five. It then builds a formula string rounded to
 * precision digits and runs the matching private evaluator over the training x to get predictions.
 * From those it derives a fit quality value and a mean relative error, then constructs the model.
 * predict later picks the same evaluator from the stored type, so each coefficient list must keep
 * the layout its fit function produced.
 */
package app.equation

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sqrt
import unnamed.inverse
import unnamed.round
import unnamed.times
import unnamed.toMatrix
import unnamed.transposed

/**
 * Holds one fitted curve, and instances come from the Fitter functions. The meaning of
 * coefficients depends on regressionType: for POLYNOMIAL, entry i multiplies X^i; for POWER it is
 * [a, b]; for AB_EXPONENTIAL it is [factor, base]; for E_EXPONENTIAL it is [factor, rate]; for
 * LOGARITHMIC and HYPERBOLIC it is [a, b]. standardError holds the mean of |(y − predicted) / y|
 * over the training data. As a data class, equality and copy also cover the two private fields.
 */
data class RegressionModel(
    private val regressionType: ModelType,
    private val coefficients: List<Double>,
    val formula: String,
    val standardError: Double,
    val coefficientOfCorrelation: Double,
) {

    /**
     * Returns one prediction per x, in input order, using the stored coefficients without further
     * rounding. For POWER and LOGARITHMIC, x must be positive to get finite results, and for
     * HYPERBOLIC, x must be nonzero.
     */
    fun <E : Number> predict(xData: List<E>): List<Double> {
        return when (regressionType) {

            ModelType.POLYNOMIAL -> evaluatePolynomial(xData, coefficients)

            ModelType.POWER -> evaluatePower(xData, coefficients)

            ModelType.AB_EXPONENTIAL -> evaluateAbExponential(xData, coefficients)

            ModelType.E_EXPONENTIAL -> evaluateEExponential(xData, coefficients)

            ModelType.LOGARITHMIC -> evaluateLogarithmic(xData, coefficients)

            ModelType.HYPERBOLIC -> evaluateHyperbolic(xData, coefficients)
        }

    }


    /**
     * Removes every parenthesis from the formula. For example, "Y = 1.0 + (2.0)/(X)" becomes "Y =
     * 1.0 + 2.0/X", and "X^(2)" becomes "X^2".
     */
    fun toTriple(): Triple<String, Double, Double> {
        return Triple(
            formula.replace("(", "").replace(")", ""),
            standardError,
            coefficientOfCorrelation
        )
    }


    /**
     * Each fit takes xData and yData paired by index, reads yData at every xData index, and
     * divides its means by xData.size. The ln-based fits need positive values on the transformed
     * axis, and the hyperbolic fit needs nonzero x.
     */
    companion object Fitter {

        fun <E : Number> fitPolynomial(
            xData: List<E>,
            yData: List<E>,
            n: Int,
            precision: Int
        ): RegressionModel {
            // Builds one list per power 0..n, each holding x^i for every sample, so n + 1
            // coefficients come out; for example, n = 2 gives the lists [1…], [x…] and [x²…].
            val matrix = mutableListOf<List<Double>>()

            for (i in 0..n) {
                matrix += xData.map { x -> x.toDouble().pow(i) }
            }

            // evaluatePolynomial treats coefficient i as the factor of x^i, so the order in which
            // these power lists end up as design-matrix columns sets what each solved coefficient
            // means.
            val designMatrix = matrix.flatten().toMatrix(matrix[0].size, matrix.size).transposed()
            // least squares solution of the normal equations: (XᵀX)⁻¹ Xᵀ y
            val coefficients = ((designMatrix.transposed() * designMatrix).inverse() * designMatrix.transposed() * yData
                .toMatrix(1, yData.size)).round(precision).getColumn(0)

            // A zero constant is left out, positive later terms get " +" in front, and negative
            // ones show their own minus sign. For example, coefficients [1.0, -2.0, 3.0] give "Y =
            // 1.0 -2.0 X + 3.0 X^(2)".
            var formula = "Y = ${if (coefficients[0] != 0.0) "${coefficients[0]}" else ""}"
            if (coefficients.size >= 2) {
                formula += "${if (coefficients[1] > 0) " +" else ""} ${if (coefficients[1] != 0.0) "${coefficients[1]} X" else ""}"
                (2 until coefficients.size).forEach {
                    formula += "${if (coefficients[it] > 0) " +" else ""} ${if (coefficients[it] != 0.0) "${coefficients[it]} X^($it)" else ""}"
                }
            }

            // Predictions come from the coefficients after rounding, so the error measures below
            // describe the printed model rather than the exact solve.
            val predictedValues = evaluatePolynomial(xData, coefficients)

            /** sums of squared residuals and of squared deviations from the mean **/
            val sse = mutableListOf<Double>()
            val ssy = mutableListOf<Double>()

            // Iterates yData while indexing predictedValues, which has xData's size, so both lists
            // must have the same length.
            yData.forEachIndexed { index, y ->
                sse += (y.toDouble() - predictedValues[index].toDouble()).pow(2.0)

                // The mean, taken with precision digits, is computed again for every index before
                // the squared deviation is added.
                ssy += (yData[index].toDouble() - DescriptiveStatistics.arithmeticMean(
                    yData,
                    digitsAfterDot = precision
                )).pow(2)
            }

            // Gives sqrt(1 − SSE / SST), the square root of R². If SSE exceeds SST, the value
            // under the root is negative and the result is NaN.
            val coefficientOfCorrelation = try {
                sqrt(1.0 - (sse.sum() / ssy.sum()))
            } catch (e: Exception) {
                Double.NaN
            }

            // The error is relative to each observed y, so any y of zero makes it infinite or NaN.
            // This fit passes precision to the mean, and the other fits use the default.
            val standardError =
                DescriptiveStatistics.arithmeticMean(yData.mapIndexed { index, y: E ->
                    abs((y.toDouble() - predictedValues[index].toDouble()) / y.toDouble())
                }, digitsAfterDot = precision)

            return RegressionModel(
                ModelType.POLYNOMIAL,
                coefficients,
                formula,
                standardError,
                coefficientOfCorrelation
            )
        }

        fun <E : Number> fitPower(
            xData: List<E>,
            yData: List<E>,
            precision: Int
        ): RegressionModel {
            // These five means describe the line ln y = ln a + b·ln x. For example, points (1, 2)
            // and (2, 8) give b = 2 and a = 2, so Y = 2 X^2.
            val xMean = xData.size.toDouble().let { n ->
                xData.map { ln(it.toDouble()) }.sum() / n
            }
            val yMean = xData.size.toDouble().let { n ->
                yData.map { ln(it.toDouble()) }.sum() / n
            }
            val xSquaredMean = xData.size.toDouble().let { n ->
                xData.map { ln(it.toDouble()).pow(2) }.sum() / n
            }
            val ySquaredMean = xData.size.toDouble().let { n ->
                yData.map { ln(it.toDouble()).pow(2) }.sum() / n
            }
            val xyMean = xData.size.toDouble().let { n ->
                xData.mapIndexed { index, x -> ln(x.toDouble()) * ln(yData[index].toDouble()) }
                    .sum() / n
            }

            // Slope = covariance / variance of the transformed x. The denominator becomes zero
            // when all x values are equal.
            val b = (xyMean - xMean * yMean) / (xSquaredMean - xMean.pow(2))
            // The intercept is ln a, so a is recovered with exp.
            val a = exp(yMean - b * xMean)

            val coefficients = listOf(a, b)

            // Each value is rounded to precision decimals, for example 2.34567 with precision 2 →
            // round(234.567) = 235 → 2.35. The stored coefficients keep full precision.
            val formula =
                "Y = ${round(a * 10.0.pow(precision.toDouble())) / 10.0.pow(precision.toDouble())} X^(${round(b * 10.0.pow(precision.toDouble())) / 10.0.pow(precision.toDouble())})"

            val predictedData = evaluatePower(xData, coefficients)

            var coefficientOfCorrelation = Double.NaN

            try {
                // Pearson r of the ln-transformed data. It measures the straight line in log-log
                // space, not the curve itself.
                coefficientOfCorrelation = (xyMean - xMean * yMean) / (sqrt(xSquaredMean - xMean.pow(2)) * sqrt(ySquaredMean - yMean.pow(2)))
            } catch (e: Exception) { }

            val standardError =
                DescriptiveStatistics.arithmeticMean(yData.mapIndexed { index, y: E ->
                    abs((y.toDouble() - predictedData[index].toDouble()) / y.toDouble())
                })

            return RegressionModel(
                ModelType.POWER,
                coefficients,
                formula,
                standardError,
                coefficientOfCorrelation
            )
        }

        fun <E : Number> fitAbExponential(
            xData: List<E>,
            yData: List<E>,
            precision: Int
        ): RegressionModel {
            // Here x stays untransformed while y is replaced by ln y, which fits ln y = ln factor
            // + X·ln base.
            val xMean = DescriptiveStatistics.arithmeticMean(xData)
            val yMean = xData.size.toDouble().let { n ->
                yData.map { ln(it.toDouble()) }.sum() / n
            }
            val xSquaredMean = xData.size.toDouble().let { n ->
                xData.map { it.toDouble().pow(2) }.sum() / n
            }
            val ySquaredMean = xData.size.toDouble().let { n ->
                yData.map { ln(it.toDouble()).pow(2) }.sum() / n
            }
            val xyMean = xData.size.toDouble().let { n ->
                xData.mapIndexed { index, x -> x.toDouble() * ln(yData[index].toDouble()) }.sum() / n
            }

            val b = (xyMean - xMean * yMean) / (xSquaredMean - xMean.pow(2))
            // Turns the slope into the base that evaluateAbExponential raises to the power X.
            val base = exp(b)
            // Here ln(base) equals the slope, so this is exp of the intercept and becomes the leading
            // factor. Example: points (0,3) and (1,6) give slope ln 2, base 2 and factor 3, so Y =
            // 3 · 2^X.
            val factor = exp(yMean - xMean * ln(base))

            val coefficients = listOf(factor, base)

            // The " . " separates the factor from the power term, for example "Y = 3.0 . 2.0^(X)".
            val formula =
                "Y = ${round(factor * 10.0.pow(precision.toDouble())) / 10.0.pow(precision.toDouble())} . ${round(base * 10.0.pow(precision.toDouble())) / 10.0.pow(precision.toDouble())}^(X)"

            val predictedData = evaluateAbExponential(xData, coefficients)

            var coefficientOfCorrelation = Double.NaN
            try {
                // r is taken on (x, ln y), so it matches the value that fitEExponential gives for
                // the same data.
                coefficientOfCorrelation = (xyMean - xMean * yMean) / (sqrt(xSquaredMean - xMean.pow(2)) * sqrt(ySquaredMean - yMean.pow(2)))
            } catch (e: Exception) { }

            val standardError =
                DescriptiveStatistics.arithmeticMean(yData.mapIndexed { index, y: E ->
                    abs((y.toDouble() - predictedData[index].toDouble()) / y.toDouble())
                })

            return RegressionModel(
                ModelType.AB_EXPONENTIAL,
                coefficients,
                formula,
                standardError,
                coefficientOfCorrelation
            )
        }

        fun <E : Number> fitEExponential(
            xData: List<E>,
            yData: List<E>,
            precision: Int
        ): RegressionModel {
            // Runs the same regression of ln y on x as fitAbExponential, but keeps the slope as
            // the rate in e^(rate·X) rather than converting it to a base.
            val xMean = DescriptiveStatistics.arithmeticMean(xData)
            val yMean = xData.size.toDouble().let { n ->
                yData.map { ln(it.toDouble()) }.sum() / n
            }
            val xSquaredMean = xData.size.toDouble().let { n ->
                xData.map { it.toDouble().pow(2) }.sum() / n
            }
            val ySquaredMean = xData.size.toDouble().let { n ->
                yData.map { ln(it.toDouble()).pow(2) }.sum() / n
            }

            val xyMean = xData.size.toDouble().let { n ->
                xData.mapIndexed { index, x -> x.toDouble() * ln(yData[index].toDouble()) }.sum() / n
            }

            val b = (xyMean - xMean * yMean) / (xSquaredMean - xMean.pow(2))
            // exp of the intercept becomes the leading factor; for example, points (0, 3) and (1,
            // 6) give rate ≈ 0.693 and factor 3.
            val factor = exp(yMean - xMean * b)

            // evaluateEExponential expects the order [factor, rate].
            val coefficients = listOf(factor, b)

            val roundedRate = round(b * 10.0.pow(precision.toDouble())) / 10.0.pow(precision.toDouble())
            // A rounded rate of exactly 1 is not printed, so the exponent text reads " X".
            val formula =
                "Y = ${round(factor * 10.0.pow(precision.toDouble())) / 10.0.pow(precision.toDouble())}e^(${if (roundedRate != 1.0) roundedRate.toString() else " "}X)"

            val predictedData = evaluateEExponential(xData, coefficients)

            var coefficientOfCorrelation = Double.NaN
            try {
                coefficientOfCorrelation = (xyMean - xMean * yMean) / (sqrt(xSquaredMean - xMean.pow(2)) * sqrt(ySquaredMean - yMean.pow(2)))
            } catch (e: Exception) { }

            val standardError =
                DescriptiveStatistics.arithmeticMean(yData.mapIndexed { index, y: E ->
                    abs((y.toDouble() - predictedData[index].toDouble()) / y.toDouble())
                })

            return RegressionModel(
                ModelType.E_EXPONENTIAL,
                coefficients,
                formula,
                standardError,
                coefficientOfCorrelation
            )
        }

        fun <E : Number> fitLogarithmic(
            xData: List<E>,
            yData: List<E>,
            precision: Int
        ): RegressionModel {

            // Regresses plain y on ln x to fit Y = a + b·ln X, so every x must be positive.
            val xMean = xData.size.toDouble().let { n ->
                xData.map { ln(it.toDouble()) }.sum() / n
            }
            val yMean = DescriptiveStatistics.arithmeticMean(yData)

            val xSquaredMean = xData.size.toDouble().let { n ->
                xData.map { ln(it.toDouble()).pow(2) }.sum() / n
            }

            val ySquaredMean = xData.size.toDouble().let { n ->
                yData.map { it.toDouble().pow(2) }.sum() / n
            }

            val xyMean = xData.size.toDouble().let { n ->
                xData.mapIndexed { index, x -> ln(x.toDouble()) * yData[index].toDouble() }.sum() / n
            }

            val b = (xyMean - xMean * yMean) / (xSquaredMean - xMean.pow(2))
            val a = yMean - b * xMean

            val coefficients = listOf(a, b)

            // "+" is written only when b > 0; a negative b shows its own sign, for example "Y =
            // 1.0  -2.0 lnX".
            val formula = "Y = ${round(a * 10.0.pow(precision.toDouble())) / 10.0.pow(precision.toDouble())} ${if (b > 0) "+" else ""} ${round(b * 10.0.pow(precision.toDouble())) / 10.0.pow(precision.toDouble())} lnX"

            val predictedData = evaluateLogarithmic(xData, coefficients)

            var coefficientOfCorrelation = Double.NaN
            try {
                // r is taken between ln x and y.
                coefficientOfCorrelation = (xyMean - xMean * yMean) / (sqrt(xSquaredMean - xMean.pow(2)) * sqrt(ySquaredMean - yMean.pow(2)))
            } catch (e: Exception) { }


            val standardError =
                DescriptiveStatistics.arithmeticMean(yData.mapIndexed { index, y: E ->
                    abs((y.toDouble() - predictedData[index].toDouble()) / y.toDouble())
                })

            return RegressionModel(
                ModelType.LOGARITHMIC,
                coefficients,
                formula,
                standardError,
                coefficientOfCorrelation
            )
        }
        fun <E : Number> fitHyperbolic(
            xData: List<E>,
            yData: List<E>,
            precision: Int): RegressionModel {

            // Regresses y on 1/x to fit Y = a + b/X, so every x must be nonzero.
            val xMean = xData.size.toDouble().let { n ->
                xData.map { 1.0 / it.toDouble() }.sum() / n
            }
            val yMean = DescriptiveStatistics.arithmeticMean(yData)
            val xSquaredMean = xData.size.toDouble().let { n ->
                xData.map { (1.0 / it.toDouble()).pow(2) }.sum() / n
            }
            val ySquaredMean = xData.size.toDouble().let { n ->
                yData.map { (it.toDouble()).pow(2) }.sum() / n
            }

            val xyMean = xData.size.toDouble().let { n ->
                xData.mapIndexed { index, x -> 1.0 / x.toDouble() * yData[index].toDouble() }.sum() / n
            }

            val b = (xyMean - xMean * yMean) / (xSquaredMean - xMean.pow(2))
            val a = yMean - b * xMean
            val coefficients = listOf(a, b)

            // Here "+" is also written for b = 0, and b is wrapped in parentheses that toTriple
            // removes.
            val formula = "Y = ${round(a * 10.0.pow(precision.toDouble())) / 10.0.pow(precision.toDouble())} ${if (b >= 0) "+" else ""} (${round(b * 10.0.pow(precision.toDouble())) / 10.0.pow(precision.toDouble())})/(X)"

            val predictedData = evaluateHyperbolic(xData, coefficients)


            var coefficientOfCorrelation = Double.NaN

            try {
                // r is taken between 1/x and y.
                coefficientOfCorrelation = (xyMean - xMean * yMean) / (sqrt(xSquaredMean - xMean.pow(2)) * sqrt(ySquaredMean - yMean.pow(2)))
            } catch (e: Exception) { }

            val standardError =
                DescriptiveStatistics.arithmeticMean(yData.mapIndexed { index, y: E ->
                    abs((y.toDouble() - predictedData[index].toDouble()) / y.toDouble())
                })

            return RegressionModel(
                ModelType.HYPERBOLIC,
                coefficients,
                formula,
                standardError,
                coefficientOfCorrelation
            )

        }

        /**
         * evaluates a polynomial equation
         * @param coefficients the list of coefficients of the polynomial to be
         * evaluated
         * @return a list derived by evaluating <code>polynomial(x)</code>
         * for each <code>x</code> in <code>xData</code> in an ordered way starting
         * from index <code>0</code>
         */
        private fun <E : Number> evaluatePolynomial(xData: List<E>, coefficients: List<Double>): List<Double> {
            // Starts every prediction at 0 and adds c_i·x^i for each coefficient, from the highest
            // power down. An empty coefficient list leaves all zeros, and the term for power 0
            // adds c_0 even at x = 0, since 0.0.pow(0) is 1.0.
            var predictionData = MutableList(xData.size) { 0.0 }
            for (i in coefficients.size - 1 downTo 0) {
                xData.forEachIndexed { index, x ->
                    predictionData[index] += coefficients[i] * x.toDouble().pow(i)
                }
            }
            return predictionData
        }

        /**
         * Computes a·x^b for each x. A negative x with a non-integer b gives NaN.
         */
        private fun <E : Number> evaluatePower(xData: List<E>, coefficients: List<Double>): List<Double> {
            val predictionData = MutableList(xData.size) { 0.0 }
            xData.forEachIndexed { index, x ->
                predictionData[index] = coefficients[0] * x.toDouble().pow(coefficients[1])
            }
            return predictionData
        }

        private fun <E : Number> evaluateAbExponential(
            xData: List<E>,
            coefficients: List<Double>
        ): List<Double> {
            // Computes factor·base^x. A base of at most zero can give NaN or infinite results for
            // fractional or negative x.
            val predictionData = MutableList(xData.size) { 0.0 }
            xData.forEachIndexed { index, x ->
                predictionData[index] =
                    coefficients[0] * coefficients[1].pow(x.toDouble())
            }
            return predictionData
        }

        private fun <E : Number> evaluateEExponential(
            xData: List<E>,
            coefficients: List<Double>
        ): List<Double> {
            // Computes factor·e^(rate·x), so coefficients must be ordered [factor, rate].
            val predictionData = MutableList(xData.size) { 0.0 }
            xData.forEachIndexed { index, x ->
                predictionData[index] =
                    coefficients[0] * exp(x.toDouble() * coefficients[1])
            }
            return predictionData
        }

        private fun <E : Number> evaluateLogarithmic(
            xData: List<E>,
            coefficients: List<Double>
        ): List<Double> {
            // Computes a + b·ln x. An x of 0 gives an infinite result, and a negative x gives NaN.
            val predictionData = MutableList(xData.size) { 0.0 }
            xData.forEachIndexed { index, x ->
                predictionData[index] =
                    coefficients[0] + coefficients[1] * ln(x.toDouble())
            }
            return predictionData
        }

        private fun <E : Number> evaluateHyperbolic(xData: List<E>, coefficients: List<Double>): List<Double> {
            // Computes a + b/x. An x of 0 gives an infinite or NaN result instead of an exception,
            // because the division is on doubles.
            val predictionData = MutableList(xData.size) {0.0}
            xData.forEachIndexed { index, x ->
                predictionData[index] = coefficients[0] + (coefficients[1] / x.toDouble())
            }

            return predictionData
        }

    }
}
