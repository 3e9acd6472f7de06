/*
 * Reads and writes two-column .xls sheets through Apache POI's HSSF classes, converting between
 * sheet rows and a DataAdapter.DataModel whose values and weights lists run in parallel. readExcel
 * walks the first sheet and takes up to two cells from each row. writeExcel builds a new workbook
 * with a header row, one row per value, and then optional summary and table sections, and saves it
 * over the target file. Both methods work only on a file that is both readable and writable, and
 * they report file and I/O failures by returning null or false.
 */
package app.distribution

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import org.apache.poi.hssf.usermodel.HSSFCell
import org.apache.poi.hssf.usermodel.HSSFRow
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.hssf.util.HSSFColor
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import org.apache.poi.ss.usermodel.CellStyle

object ExcelHandler {
    /**
     * Returns null when the file is missing, is not both readable and writable, or fails to open
     * or parse. A row adds a value only when the text of the first cell its iterator yields parses
     * as a Double, so a header such as "X Data" is skipped. The next cell becomes the weight, and
     * the weight is 0.0 when that cell is absent or not numeric. Example: rows ("X Data","Y
     * Data"), (2.0, 3.5) and (4.0) give values [2.0, 4.0] and weights [3.5, 0.0].
     */
    fun readExcel(fileName: String): DataAdapter.DataModel? {
        val file = File(fileName)
        val stream: InputStream
        if (!file.exists()) {
            Log.e("ExcelHandler", "File doesn't exist")
            return null
        }
        // Write access is required here too, although this method only reads.
        if (file.canRead() && file.canWrite()) {
            val data = DataAdapter.DataModel()

            try {
                stream = FileInputStream(file)
                // HSSF handles only the binary .xls format, so an .xlsx file throws here and the
                // method returns null through the catch.
                val myWorkBook = HSSFWorkbook(POIFSFileSystem(stream))
                val mySheet = myWorkBook.getSheetAt(0)
                val rowIter = mySheet.rowIterator()
                // Both lists are cleared together and grow together, so index i in values
                // always pairs with index i in weights.
                data.values.clear()
                data.weights.clear()
                while (rowIter.hasNext()) {
                    val r: HSSFRow = rowIter.next() as HSSFRow
                    val cellIterator = r.cellIterator()

                    if (cellIterator.hasNext()) {
                        val hssfCell: HSSFCell = cellIterator.next() as HSSFCell
                        Log.d("ExcelHandler", "Cell Value: $hssfCell")
                        // The parse uses the cell's text form. A non-numeric first cell drops the
                        // whole row, including its second cell.
                        hssfCell.toString().toDoubleOrNull()?.let {
                            data.values.add(it)
                            if (cellIterator.hasNext()) {
                                val hssfCell2: HSSFCell = cellIterator.next() as HSSFCell
                                Log.d("ExcelHandler", "Cell Value: $hssfCell2")
                                val value2 = hssfCell2.toString().toDoubleOrNull() ?: 0.0
                                data.weights.add(value2)
                            } else {
                                data.weights.add(0.0)
                            }
                        }
                    }
                }

                // An empty model, where no row starts with a number, is still returned as success.
                return data
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            Log.e("ExcelHandler", "File not available or read only")
        }
        return null
    }

    /**
     * Returns true only after the workbook has been written to the file. ".xls" is appended when
     * it is missing, so "report" becomes "report.xls". Rows stack in this order: the header, then
     * the values, then the summary, then the table. Example: 3 values and 2 summary entries fill
     * rows 1–3 with values and rows 4–5 with the summary, and the table header starts at row 6.
     */
    fun writeExcel(
        directory: String,
        fileName: String,
        sheetTitle: String,
        data: DataAdapter.DataModel,
        summaryData: Map<String, Any>? = null,
        multiClassTableData: Map<String, Triple<Any, Any, Any>>? = null
    ):Boolean {
        var success = false
        val xlsFileName = if (fileName.endsWith(".xls")) fileName else "$fileName.xls"
        val file = File(directory, xlsFileName)
        var stream: FileOutputStream? = null
        // If createNewFile fails, the readability check below fails and the method returns false.
        if (!file.exists()) {
            try {
                file.createNewFile()
            } catch (e: IOException) {
                // The file stays missing, so the check below reports the failure.
                Log.w("FileUtils", "Error creating $file", e)
            }
            Log.e("ExcelHandler", "Creating file")
        }
        // The workbook is built fresh and not loaded from the file, so any existing contents are
        // replaced entirely.
        if (file.canRead() && file.canWrite()) {
            val workbook = HSSFWorkbook()
            val cellStyle = workbook.createCellStyle()
            cellStyle.fillForegroundColor = HSSFColor.LIME.index
            cellStyle.fillPattern = CellStyle.SOLID_FOREGROUND

            val sheet = workbook.createSheet(sheetTitle)
            // rn always holds the next free row index. Each section post-increments it, so the
            // sections follow one another without gaps.
            var rn = 0
            val headerRow = sheet.createRow(rn++)
            val h1 = headerRow.createCell(0)
            h1.setCellValue("X Data")
            h1.setCellStyle(cellStyle)
            val h2 = headerRow.createCell(1)
            h2.setCellValue("Y Data")
            h2.setCellStyle(cellStyle)

            for (i in data.values.indices) {
                val row = sheet.createRow(rn++)
                row.createCell(0).setCellValue(data.values[i])
                // When enabled is false, only column 0 is filled and the "Y Data" column stays
                // empty.
                if (data.enabled) {
                    // weights[i] is read for every value index, so weights must be at least as
                    // long as values when enabled is set.
                    row.createCell(1).setCellValue(data.weights[i])
                }
            }

            summaryData?.forEach { (key, value) ->
                val summRow = sheet.createRow(rn++)
                val keyC = summRow.createCell(0)
                keyC.setCellValue(key)
                keyC.setCellStyle(cellStyle)
                // Summary values are written as their toString text, so numbers land as text
                // cells.
                summRow.createCell(1).setCellValue(value.toString())
            }

            multiClassTableData?.let { table ->
                val headerRow = sheet.createRow(rn++)
                // The first map entry supplies the table header: its key goes in column 0 and its
                // triple fills columns 1–3. This depends on the map's iteration order and needs at
                // least one entry.
                val first = table.entries.first()
                val headerContent = listOf(first.key) + first.value.toList()
                for (i in headerContent.indices) {
                    headerRow.createCell(i).apply {
                        setCellStyle(cellStyle)
                        setCellValue(headerContent[i].toString())
                    }
                }
                // Removing index 0 from a copy keeps the header entry from being written again and
                // leaves the caller's map unchanged.
                table.entries.toMutableList().apply { removeAt(0) }.forEach { (header, tableData) ->
                    val tableRow = sheet.createRow(rn++)
                    tableRow.createCell(0).apply {
                        setCellValue(header)
                        setCellStyle(cellStyle)
                    }
                    val tableDataContent = tableData.toList()
                    for (i in tableDataContent.indices) {
                        tableRow.createCell(i + 1).setCellValue(tableDataContent[i].toString())
                    }
                }
                // Column widths are in 1/256ths of a character, so 7500 is about 29 characters.
                // Columns 2–4 are widened only when a table is written.
                sheet.setColumnWidth(2, 7500)
                sheet.setColumnWidth(3, 7500)
                sheet.setColumnWidth(4, 7500)
            }
            sheet.setColumnWidth(0, 7500)
            sheet.setColumnWidth(1, 7500)


            try {
                stream = FileOutputStream(file)
                workbook.write(stream)
                Log.w("FileUtils", "Writing file$file")

                success = true
            } catch (e: IOException) {
                Log.w("FileUtils", "Error writing $file", e)
            } catch (e: Exception) {
                Log.w("FileUtils", "Failed to save file", e)
            } finally {
                // Close errors are swallowed, so success keeps whatever value the write step set.
                try {
                    stream?.close()
                } catch (ignored: Exception) {
                }
            }
        } else {
            Log.e("ExcelHandler", "Storage not available or read only")
        }
        return success
    }
}
