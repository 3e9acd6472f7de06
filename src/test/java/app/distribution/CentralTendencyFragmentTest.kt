package app.distribution

import androidx.recyclerview.widget.RecyclerView
import com.renvovan.statcalc.R
import com.renvovan.statcalc.Screen
import com.renvovan.statcalc.pickFromPopup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CentralTendencyFragmentTest {
    @Test
    fun all() {
        val s = Screen(1)
        println(s.texts())
        val list = s.view.findViewById<RecyclerView>(R.id.dataList)
        println(list.childCount)
        s.tap(R.id.calculateButton)
        s.pickFromPopup("All")
        println(s.texts())
        s.tap(R.id.generateButton)
        s.pickFromPopup("Histogram")
        println(s.texts())
    }
}
