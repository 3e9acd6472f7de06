package app.distribution

import android.widget.Spinner
import com.renvovan.statcalc.R
import com.renvovan.statcalc.Screen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DistributionFragmentTest {
    @Test
    fun normal() {
        val s = Screen(0)
        println(s.texts())
        s.view.findViewById<Spinner>(R.id.distribution_distribution_spinner).setSelection(3)
        s.idle()
        s.type(R.id.distribution_param1, "0")
        s.type(R.id.distribution_param2, "1")
        s.tap(R.id.distribution_less_than_label)
        s.type(R.id.distribution_less_than, "1.96")
        s.tap(R.id.distribution_calculate)
        println(s.texts())
    }
}
