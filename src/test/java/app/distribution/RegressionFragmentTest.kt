package app.distribution

import com.renvovan.statcalc.R
import com.renvovan.statcalc.Screen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegressionFragmentTest {
    @Test
    fun linear() {
        val s = Screen(2)
        println(s.texts())
        s.tap(R.id.calculateButton)
        println(s.texts())
    }

    @Test
    fun solver() {
        val s = Screen(3)
        println(s.texts())
        s.tap(R.id.computeButton)
        println(s.texts())
    }
}
