/*
 * Robolectric tests of Excel export and import on the central-tendency and regression pages, and
 * of ExcelHandler directly. Helpers grant storage access by answering the rationale dialog and the
 * permission request, drive the MaterialDialog file chooser, type a file name and wait for the
 * success toast. Exported files are then read back with Apache POI, and imported ones are built
 * with it beforehand.
 */
package app.distribution

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Environment
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.renvovan.statcalc.R
import com.renvovan.statcalc.Screen
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class ExcelTest {
    /**
     * Read from Environment on each use, so every path below lands in the test's external storage
     * directory.
     */
    private val storage: File get() = Environment.getExternalStorageDirectory()

    /** Answers the rationale with OK and the system's request with a grant. */
    private fun Screen.allowStorage() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The shadow records the last permission request, giving its code and permissions.
        val request = shadowOf(activity).lastRequestedPermission
        // Granting at application level makes later permission checks succeed. The result is then
        // delivered under the recorded request code.
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        idle()
    }

    /** Picks the entry with this name in the chooser on screen and confirms it. */
    private fun Screen.pick(name: String) {
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        val list = Screen.find(dialog.view) { it is RecyclerView } as RecyclerView
        var entry: TextView? = null
        // The chooser may fill its list later, so each round forces a measure and layout before
        // looking for the entry.
        waitFor {
            list.measure(0, 0)
            // Large bounds let the list bind every entry, not only the first few.
            list.layout(0, 0, 1000, 10000)
            entry = Screen.find(list) { it is TextView && it.text == name } as TextView?
            entry != null
        }
        (entry!!.parent as android.view.View).performClick()
        idle()
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        idle()
    }

    private fun Screen.exportAs(name: String): List<List<String>> {
        File(storage, "exports").mkdirs()
        tap(R.id.exportButton)
        allowStorage()
        pick("exports")
        val nameDialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // The name is given without extension; the file read below ends in .xls.
        nameDialog.getInputField().setText(name)
        nameDialog.getActionButton(WhichButton.POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Excel file saved successfully" }
        val sheet = HSSFWorkbook(File(storage, "exports/$name.xls").inputStream()).getSheetAt(0)
        // Each row becomes its cells' string forms, so numbers read back like 1.0.
        return sheet.map { row -> row.map { it.toString() } }
    }

    private fun Screen.import(rows: List<List<Any>>): List<List<String>> {
        val workbook = HSSFWorkbook()
        val sheet = workbook.createSheet()
        rows.forEachIndexed { i, cells ->
            val row = sheet.createRow(i)
            // Strings become text cells, and anything else becomes a numeric cell holding its
            // double.
            cells.forEachIndexed { j, cell -> if (cell is String) row.createCell(j).setCellValue(cell) else row.createCell(j).setCellValue((cell as Number).toDouble()) }
        }
        FileOutputStream(File(storage, "data.xls")).use { workbook.write(it) }
        tap(R.id.importButton)
        allowStorage()
        pick("data.xls")
        // Returns only after the import toast, so the rows read next are the imported ones.
        waitFor { ShadowToast.getTextOfLatestToast() == "Data was imported successfully" }
        return rows(R.id.dataList)
    }

    @Test
    fun centralTendencyExportsItsRowsAndSummary() {
        val sheet = Screen(1).exportAs("central")
        assertEquals(listOf("X Data", "Y Data"), sheet[0])
        assertEquals(listOf(listOf("1.0", "1.0"), listOf("5.0", "5.0")), listOf(sheet[1], sheet[5]))
        // The data rows fill rows 1 to 5, and the summary starts at row 6 with each value written
        // after a leading space.
        assertEquals(listOf("Arithmetic Mean", " 3.667"), sheet[6])
        // Rows 6 to 15 hold ten statistics, ending with the coefficient of variation.
        assertEquals(listOf("Coefficient of Variation", " 0.352"), sheet[15])
    }

    @Test
    fun regressionExportsTheTableOfAllEightFits() {
        val sheet = Screen(2).exportAs("regression")
        assertEquals(listOf("Regression formula type", "Formula", "Standard Error", "Coefficient of Correlation"), sheet[6])
        // Zero error and correlation 1 mean the default points lie exactly on the linear fit. The
        // expected formula text has nothing before " + 1.0 X".
        assertEquals(listOf("1.Linear equation", "Y =  + 1.0 X", "0.0", "1.0"), sheet[7])
        // From row 7 on, each fit's name starts with its number, 1. through 8.
        assertEquals(listOf("1.", "2.", "3.", "4.", "5.", "6.", "7.", "8."), sheet.drop(7).map { it[0].take(2) })
    }

    @Test
    fun centralTendencyImportsTheFirstSheetSkippingItsHeader() {
        val rows = Screen(1).import(listOf(listOf("X", "F"), listOf(1.5, 2), listOf(3)))
        // The header row is dropped, and a row with one cell gets frequency 0.
        assertEquals(listOf(listOf("1.5", "2.0", "Remove"), listOf("3.0", "0.0", "Remove")), rows)
    }

    @Test
    fun regressionImportsTheFirstSheet() {
        val rows = Screen(2).import(listOf(listOf(4, 16), listOf(5, 25)))
        // Here no row is dropped; the first numeric row is kept.
        assertEquals(listOf(listOf("4.0", "16.0", "Remove"), listOf("5.0", "25.0", "Remove")), rows)
    }

    @Test
    fun regressionImportsASheetWithoutNumbersAsNoRowsAndCalculatesNothing() {
        val screen = Screen(2)
        assertEquals(emptyList<List<String>>(), screen.import(listOf(listOf("X", "Y"))))
        screen.tap(R.id.calculateButton)
        // With no rows, calculating adds no result views.
        assertEquals(0, screen.view.findViewById<LinearLayout>(R.id.resultLayout).childCount)
    }

    @Test
    fun oneGrantedPermissionUnderAnyRequestCodeAnswersTheCaller() {
        val screen = Screen(1)
        var granted: Boolean? = null
        (screen.fragment as ExcelPermissionFragment).requestPermissionsWithRationale(listOf(READ_EXTERNAL_STORAGE), 2, "Read?") { granted = it }
        screen.allowStorage()
        assertEquals(true, granted)
    }

    @Test
    fun theHandlerAppendsXlsAndReadsNoFileAsNothing() {
        val dir = File(storage, "handler").apply { mkdirs() }
        val data = DataAdapter.DataModel().apply { enabled = false }
        ExcelHandler.writeExcel(dir.path, "plain", "Sheet", data)
        ExcelHandler.writeExcel(dir.path, "named.xls", "Sheet", data)
        // writeExcel appends .xls only when the name lacks it.
        assertEquals(listOf("named.xls", "plain.xls"), dir.list()!!.sorted())
        val read = ExcelHandler.readExcel(File(dir, "plain.xls").path)!!
        assertEquals(listOf(1.0, 2.0, 3.0, 4.0, 5.0), read.values)
        // With enabled false, the weights read back as zeros beside the five values.
        assertEquals(List(5) { 0.0 }, read.weights)
        assertNull(ExcelHandler.readExcel(File(dir, "missing.xls").path))
        // A missing file reads as null, and a missing directory makes writeExcel return false.
        assertFalse(ExcelHandler.writeExcel(File(dir, "missing").path, "plain", "Sheet", data))
    }
}
