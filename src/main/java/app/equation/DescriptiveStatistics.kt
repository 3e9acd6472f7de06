/*
 * Computes summary statistics (means, mode, median, deviations and variance) over a list of
 * numbers, optionally weighted by a parallel list of frequencies. Every function follows the same
 * pattern: an empty fData selects the plain formula, otherwise fData[j] is the weight of xData[j].
 * Each result is rounded to digitsAfterDot places by scaling with 10^digits, rounding half to even
 * and scaling back. The median, deviation and coefficient functions call arithmeticMean, mode,
 * variance or standardDeviation with the default three places, so the values they work from are
 * already rounded.
 */
package app.equation

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sqrt

@Suppress("unused")
object DescriptiveStatistics {
    /**
     * Orders values of any Number type by their Double value, so lists of Int, Long or Double all
     * sort numerically.
     */
    class NumberComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            return (a as Number).toDouble().compareTo((b as Number).toDouble())
        }
    }


    /**
     * With weights, [1,2,3] and [1,1,2] give (1+2+6)/4 = 2.25; an empty xData with no weights
     * gives 0/0, which is NaN.
     */
    fun <E : Number> arithmeticMean(xData: List<E>, fData: List<E> = emptyList(), digitsAfterDot: Int = 3): Double {
        val mean: Double = when {
            fData.isEmpty() -> {
                xData.sumOf { a -> a.toDouble() } / xData.size
            }
            else -> {
                val dividend: Double = xData.mapIndexed { j, a -> a.toDouble() * fData[j].toDouble() }.sum()
                val divisor: Double = fData.sumOf { a -> a.toDouble() }
                dividend / divisor
            }
        }
        // Example: 2/3 with three places scales to 666.67, rounds to 667 and returns 0.667.
        val pow: Double = 10.0.pow(digitsAfterDot)
        return round(mean * pow) / pow
    }


    fun <E : Number> geometricMean(xData: List<E>, fData: List<E>, digitsAfterDot: Int): Double {
        val mean: Double = when {
            fData.isEmpty() -> {
                // [2,8] gives 16^(1/2) = 4; with weights the product of each x^f is rooted by the
                // total weight instead of the count.
                xData.fold(1.0) { a, b -> a * b.toDouble() }.pow(1.0 / xData.size)
            }
            else -> {
                xData.foldIndexed(1.0) { i, a, b -> a * b.toDouble().pow(fData[i].toDouble()) }.pow(1.0 / fData.sumOf { a -> a.toDouble() })
            }
        }
        val pow: Double = 10.0.pow(digitsAfterDot)
        return round(mean * pow) / pow
    }


    fun <E : Number> harmonicMean(xData: List<E>, fData: List<E>, digitsAfterDot: Int): Double {
        val mean: Double = when {
            fData.isEmpty() -> {
                // [1,2,4] gives 3 / 1.75 = 1.714; a zero in xData makes its reciprocal infinite
                // and the mean 0.
                xData.size.toDouble() / xData.map { 1.0 / it.toDouble() }.sum()
            }
            else -> {
                fData.sumOf { a -> a.toDouble() } / xData.mapIndexed { j, a -> fData[j].toDouble() / a.toDouble() }.sum()
            }
        }
        val pow: Double = 10.0.pow(digitsAfterDot)
        return round(mean * pow) / pow
    }


    fun <E : Number> quadraticMean(xData: List<E>, fData: List<E>, digitsAfterDot: Int): Double {
        val mean: Double = when {
            fData.isEmpty() -> {
                xData.sumOf { a -> a.toDouble().pow(2.0) } / xData.size
            }
            else -> {
                val dividend: Double = xData.mapIndexed { j, a -> a.toDouble().pow(2.0) * fData[j].toDouble() }.sum()
                val divisor: Double = fData.sumOf { a -> a.toDouble() }
                dividend / divisor
            }
        }
        val pow: Double = 10.0.pow(digitsAfterDot)
        // The root is taken only after averaging the squares: [3,4] gives sqrt(12.5) = 3.536.
        return round(sqrt(mean) * pow) / pow
    }


    /**
     * Returns every most frequent value for plain data, in first-seen order, or a single
     * interpolated mode for grouped data; empty plain data gives an empty list.
     */
    @Suppress("UNCHECKED_CAST")
    fun <E : Number> mode(xData: List<E>, fData: List<E> = emptyList(), digitsAfterDot: Int = 3): List<Double> {
        var maxCount = 0
        var mode: MutableList<Double> = mutableListOf()
        when {
            fData.isEmpty() -> {
                xData.distinct().forEach { i ->
                    val count: Int = xData.count { j -> j.toDouble() == i.toDouble() }
                    // [1,2,2,3,3] first keeps 1, then 2 replaces it with count 2, then 3 ties and
                    // is appended, giving [2.0, 3.0].
                    if (count > maxCount || mode.isEmpty()) {
                        mode.clear()
                        mode.add(i.toDouble())
                        maxCount = count
                    } else if (count == maxCount && mode.isNotEmpty() && !mode.contains(i.toDouble())) {
                        mode.add(i.toDouble())
                    }
                }
            }
            else -> {
                // Repeated x values collapse here with the last frequency winning, so each class
                // must appear once.
                val xDataMap: Map<E, E> = xData.zip(fData).toMap()
                val f1: Double = xDataMap.values.maxByOrNull { it.toDouble() }!!.toDouble()
                // frequency -> x value
                val fDataMap: MutableMap<Double, Double> = mutableMapOf()
                // When two classes share the top frequency, the later one overwrites the earlier
                // and becomes the modal class.
                xDataMap.forEach { (a, f) -> fDataMap[f.toDouble()] = a.toDouble() }
                val xDataSorted: List<Double> = xDataMap.keys.sortedWith(NumberComparator()) as List<Double>
                // Example: classes 10, 20, 30 with frequencies 5, 8, 3 give modal class 20, f0 =
                // 5, f2 = 3 and h = 10, so the mode is 20 + 3/8 × 10 = 23.75.
                val modalClass: Double = fDataMap[f1]!!
                // Frequencies of the neighbouring classes, 0 where there is none
                val f0: Double = if (xDataSorted.toDoubleArray().indexOfFirst { it == modalClass } - 1 >= 0) {
                    xDataMap[xDataSorted[xDataSorted.toDoubleArray().indexOfFirst { it == modalClass } - 1] as E]!!.toDouble()
                } else {
                    0.0
                }
                val f2: Double = if (xDataSorted.toDoubleArray().indexOfFirst { it == modalClass } + 1 < xDataSorted.size) {
                    xDataMap[xDataSorted[xDataSorted.toDoubleArray().indexOfFirst { it == modalClass } + 1] as E]!!.toDouble()
                } else {
                    0.0
                }
                // The width comes from the first two sorted classes, so at least two classes are
                // required and one width is used for all of them.
                val h: Double = abs(xDataSorted[1].toDouble() - xDataSorted[0].toDouble())

                // Grouped-data mode: x + (f1 - f0) / (2 * f1 - f0 - f2) * h
                mode.add(modalClass + ((f1.minus(f0)) / (2 * f1 - f0 - f2)) * h)
            }
        }
        // Each tied value is rounded separately.
        return mode.map { a ->
            val pow: Double = 10.0.pow(digitsAfterDot)
            round(a * pow) / pow
        }
    }


    fun <E : Number> median(xData: List<E>, fData: List<E>, digitsAfterDot: Int): Double {
        // Only the grouped branch uses this mean, which is already rounded to three places.
        val xArithMean: Double = arithmeticMean(xData, fData)
        val xDataSorted: List<E> = xData.sortedWith(NumberComparator())
        val median: Double = when {
            fData.isEmpty() -> {
                // An even count averages the two middle values: [4,1,3,2] sorts to [1,2,3,4] and
                // gives 2.5.
                if (xDataSorted.size % 2 == 0) { ((xDataSorted[xDataSorted.size / 2 - 1].toDouble() + xDataSorted[xDataSorted.size / 2].toDouble()) / 2.0).toDouble() } else { (xDataSorted[(xDataSorted.size - 1) / 2].toDouble()) }
            }
            else -> {
                // Grouped data uses the relation median ≈ mean − (mean − mode) / 3 with the
                // interpolated mode.
                xArithMean - (xArithMean - mode(xData, fData)[0]) / 3
            }
        }
        val pow: Double = 10.0.pow(digitsAfterDot)
        return round(median * pow) / pow
    }


    fun <E : Number> meanAbsoluteDeviation(xData: List<E>, fData: List<E>, digitsAfterDot: Int): Double {
        val xArithMean: Double = arithmeticMean(xData, fData)
        val mAD: Double = when {
            fData.isEmpty() -> {
                // The deviations are averaged through arithmeticMean, so this value is rounded to
                // three places before the final rounding.
                arithmeticMean(xData.map { a -> abs(a.toDouble() - xArithMean) })
            }
            else -> {
                xData
                    .mapIndexed { j, a -> abs((a.toDouble() - xArithMean) * fData[j].toDouble()) }
                    .sum() / fData.sumOf { a -> a.toDouble() }
            }
        }
        val pow: Double = 10.0.pow(digitsAfterDot)
        return round(mAD * pow) / pow
    }


    fun <E : Number> variance(xData: List<E>, fData: List<E> = emptyList(), sample: Boolean = true, digitsAfterDot: Int = 3): Double {
        val xArithMean: Double = arithmeticMean(xData, fData)
        val variance: Double = when {
            fData.isEmpty() -> {
                // [2,4,6] has mean 4 and squared deviations summing to 8, so sample gives 8/2 = 4
                // and population gives 8/3 = 2.667; a single value with sample set gives 0/0,
                // which is NaN.
                xData.map { a -> (a.toDouble() - xArithMean).pow(2) }.sum() / (xData.size.toDouble() - if (sample) 1 else 0)
            }
            else -> {
                val dividend: Double = xData.mapIndexed { j, a -> (a.toDouble() - xArithMean).pow(2) * fData[j].toDouble() }.sum()
                // With weights, the sample correction subtracts one from the total frequency, not
                // from the number of classes.
                val divisor: Double = fData.sumOf { a -> a.toDouble() } - if (sample) 1 else 0
                dividend / divisor
            }
        }
        val pow: Double = 10.0.pow(digitsAfterDot)
        return round(variance * pow) / pow
    }


    fun <E : Number> standardDeviation(xData: List<E>, fData: List<E> = emptyList(), sample: Boolean = true, digitsAfterDot: Int = 3): Double {
        // The variance is rounded to twice the places before the root is taken, so the root is
        // good to the places asked for.
        val standardDeviation: Double = sqrt(variance(xData, fData, sample, 2 * digitsAfterDot))
        val pow: Double = 10.0.pow(digitsAfterDot)
        return round(standardDeviation * pow) / pow
    }


    fun <E : Number> coefficientOfVariation(xData: List<E>, fData: List<E>, sample: Boolean, digitsAfterDot: Int): Double {
        // Both inputs come back rounded to three places whatever digitsAfterDot is, and a zero
        // mean makes the quotient infinite or NaN.
        val coefficient: Double = standardDeviation(xData, fData, sample) / arithmeticMean(xData, fData)
        val pow: Double = 10.0.pow(digitsAfterDot)
        return round(coefficient * pow) / pow
    }
}
