/*
 * Checks the descriptive statistics against hand-worked results: ungrouped on plain lists, and
 * grouped on the table x = 10, 20, 30 with frequencies f = 2, 5, 3. Exact comparisons against
 * values like 22.667 and 54.444 show that median and variance return results already rounded to
 * three decimals.
 */
package app.equation

import app.equation.DescriptiveStatistics.arithmeticMean
import app.equation.DescriptiveStatistics.median
import app.equation.DescriptiveStatistics.mode
import app.equation.DescriptiveStatistics.variance
import org.junit.Assert.assertEquals
import org.junit.Test

class DescriptiveStatisticsTest {
    private val x = listOf(10.0, 20.0, 30.0)
    private val f = listOf(2.0, 5.0, 3.0)

    @Test
    fun meanIsWeightedByFrequencies() {
        assertEquals(2.0, arithmeticMean(listOf(1.0, 2.0, 3.0)), 0.0)
        // (1·1 + 2·1 + 3·2) / 4 = 2.25.
        assertEquals(2.25, arithmeticMean(listOf(1.0, 2.0, 3.0), listOf(1.0, 1.0, 2.0)), 0.0)
    }

    @Test
    fun modeListsEveryTieUngroupedAndInterpolatesGrouped() {
        assertEquals(listOf(2.0, 3.0), mode(listOf(1.0, 2.0, 2.0, 3.0, 3.0)))
        // 20 + (5 - 2) / (2 * 5 - 2 - 3) * 10
        assertEquals(listOf(26.0), mode(x, f))
    }

    @Test
    fun medianIsTheMiddleUngroupedAndFromMeanAndModeGrouped() {
        // Sorted, 1, 3, 5, 7 has no single middle value, so the mean of 3 and 5 is taken.
        assertEquals(4.0, median(listOf(7.0, 1.0, 5.0, 3.0), emptyList(), 3), 0.0)
        assertEquals(3.0, median(listOf(5.0, 1.0, 3.0), emptyList(), 3), 0.0)
        // mean 21, mode 26: 21 - (21 - 26) / 3
        assertEquals(22.667, median(x, f, 3), 0.0)
    }

    @Test
    fun varianceDividesByNMinusOneForASample() {
        assertEquals(4.0, variance(listOf(2.0, 4.0, 6.0), sample = true), 0.0)
        assertEquals(2.667, variance(listOf(2.0, 4.0, 6.0), sample = false), 0.0)
        // 2 * 11² + 5 * 1² + 3 * 9² = 490 over 10 values
        assertEquals(54.444, variance(x, f, sample = true), 0.0)
        assertEquals(49.0, variance(x, f, sample = false), 0.0)
    }
}
