package app.distribution

import android.Manifest
import android.os.Environment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.renvovan.statcalc.R
import com.renvovan.statcalc.Screen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExcelExportTest {
    @Test
    fun export() {
        val s = Screen(1)
        shadowOf(s.activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val root = Environment.getExternalStorageDirectory()
        println(root)
        File(root, "out").mkdirs()
        s.tap(R.id.exportButton)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        Thread.sleep(500); s.idle()
        val rv = find(dialog.view)!!
        println("items " + rv.adapter?.itemCount + " " + rv.childCount)
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        println("items " + rv.adapter?.itemCount + " " + rv.childCount)
        (0 until 3).forEach { println(s.texts(rv.findViewHolderForAdapterPosition(it)!!.itemView)) }
        rv.findViewHolderForAdapterPosition(2)?.itemView?.performClick()
        Thread.sleep(500); s.idle()
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        s.idle()
        val nameDialog = ShadowDialog.getLatestDialog() as MaterialDialog
        println(nameDialog.getInputField().text)
        nameDialog.getInputField().setText("mine")
        nameDialog.getActionButton(WhichButton.POSITIVE).performClick()
        Thread.sleep(1000); s.idle()
        println(ShadowToast.getTextOfLatestToast())
        println(root.parentFile.walk().toList())
    }

    fun find(v: View): RecyclerView? = if (v is RecyclerView) v else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) } else null
}
