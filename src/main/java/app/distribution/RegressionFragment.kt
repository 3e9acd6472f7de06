/*
 * Lets the user enter paired x and y values, fit one of eight regression equations to them and see
 * the fitted formula, its standard error and its coefficient of correlation, along with a chart of
 * the input points against the fitted curve. The rows live in a DataAdapter shown in a list.
 * Calculate reads the adapter's values and weights, fits the equation chosen in the spinner, turns
 * the formula's bracketed groups into raised or lowered text and hands the result to showResult,
 * which adds the text and a new chart to the result card. Export fits all eight equations and
 * writes them with the data to an .xls file through ExcelHandler, while import reads such a file
 * back into the adapter. The rows and the chosen equation go to shared preferences when state is
 * saved and are read back when the view is created, and retainInstance keeps the fitted model and
 * text across view recreation.
 */
package app.distribution

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.SubscriptSpan
import android.text.style.SuperscriptSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser
import com.afollestad.materialdialogs.files.folderChooser
import com.afollestad.materialdialogs.input.input
import com.renvovan.statcalc.AppController
import com.renvovan.statcalc.R
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.utils.ColorTemplate
import com.google.gson.JsonIOException
import kotlinx.android.synthetic.main.fragment_regression.view.*
import java.util.ArrayList
import kotlin.math.pow
import kotlin.math.round
import app.equation.RegressionModel

/**
 * The host activity must implement OnFragmentInteractionListener, which onAttach checks.
 */
class RegressionFragment : ExcelPermissionFragment() {
    /**
     * Set from the host in onAttach and cleared in onDetach; notified with Uri.EMPTY on each
     * Calculate click.
     */
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Filled from R.array.equations_names. A name's index selects the fit in onCalculateClick and
     * is the value saveState stores, so the array's order must match the when branches 0 to 7.
     */
    private lateinit var equationTypes: Array<String>
    /**
     * Set from the stored index in onViewCreated, then updated by the spinner listener.
     */
    private lateinit var chosenEquation: String
    /**
     * Survives view recreation, because the fragment is retained and onViewCreated reuses an
     * existing adapter.
     */
    private var adapter: DataAdapter? = null
    /**
     * Last chart built by showResult; onCalculateClick clears it so each calculation gets a new
     * chart.
     */
    private var chart: LineChart? = null
    /**
     * Model from the last successful fit. showResult samples its predict curve, and
     * onCalculateClick reads its formula, standard error and correlation.
     */
    private var regression: RegressionModel? = null
    /**
     * Inflated lazily in showResult and dropped on calculate and on detach, so it is rebuilt for
     * the current layout.
     */
    private var resultView: TextView? = null
    /**
     * Formula with raised and lowered spans, followed by the two statistics lines; kept by the
     * retained fragment across view recreation.
     */
    private var spannableString: SpannableStringBuilder = SpannableStringBuilder()
    /**
     * x and y of the last calculation. Both stay null until the first calculation that has values,
     * and until then showResult draws nothing.
     */
    private var xInput: List<Double>? = null
    private var yInput: List<Double>? = null

    /**
     * Keys in the "MainPref" preferences file: the adapter's data as JSON and the spinner index.
     */
    private val prefXDataKey = "RegressionXData"
    private val prefEquationKey = "RegressionEquation"

    /**
     * Once storage permission is granted, chains a folder chooser, a file-name dialog and a
     * BackgroundTask that fits all eight equations and writes them with the data. The task's
     * Boolean reaches the callback, which shows a success or a failure toast.
     */
    private fun onExportClick(view: View) {
        requestPermissionsWithRationale(
                permissions = listOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE),
                requestCode = requestCode,
                rationaleMessage = "The application needs permission to read and write to external storage to continue. Give permission?\nIf you denied permission permanently (checked \"Don't ask again\"), Please go to Settings and grant it manually"
        ) { permissionGranted ->
            if (permissionGranted) {
                val folderDialog = MaterialDialog(requireContext())
                        .title(text = "Export to")
                folderDialog.show {
                    folderChooser(
                            emptyTextRes = R.string.empty_folder_label,
                            allowFolderCreation = true,
                            folderCreationLabel = R.string.new_folder
                    ) { dialog, folder ->
                        if (folder.exists() && folder.isDirectory) {
                            val nameDialog = MaterialDialog(requireContext())
                                    .title(text = "Choose Excel file name to save")
                            nameDialog.show {
                                input(
                                        hint = "Excel file name",
                                        prefill = "newExcelRegression.xls",
                                        inputType = InputType.TYPE_CLASS_TEXT
                                ) { inputDialog, text ->
                                    BackgroundTask<String, Unit, Boolean>(
                                            process = {
                                                if (adapter?.data != null) {
                                                    // Locals, so the inputs of the shown regression stay as they are
                                                    val xInput = adapter!!.data.values
                                                    val yInput = adapter!!.weights

                                                    // One row per equation type: formula, standard error, correlation
                                                    val coefficients = mutableMapOf<String, Triple<Any, Any, Any>>(
                                                            Pair(
                                                                    "Regression formula type",
                                                                    Triple("Formula", "Standard Error", "Coefficient of Correlation")
                                                            )
                                                    )
                                                    // mutableMapOf keeps insertion order, so the header
                                                    // row comes first and the equations follow as 1 to
                                                    // 8, the same fits in the same order as the when in
                                                    // onCalculateClick.
                                                    coefficients["1.Linear equation"] =
                                                            RegressionModel.fitPolynomial(xInput, yInput, 1, precision).toTriple()
                                                    coefficients["2.Quadratic equation"] =
                                                            RegressionModel.fitPolynomial(xInput, yInput, 2, precision).toTriple()
                                                    coefficients["3.Cubic equation"] =
                                                            RegressionModel.fitPolynomial(xInput, yInput, 3, precision).toTriple()
                                                    coefficients["4.Power equation"] =
                                                            RegressionModel.fitPower(xInput, yInput, precision).toTriple()
                                                    coefficients["5.ab-Exponential"] =
                                                            RegressionModel.fitAbExponential(xInput, yInput, precision).toTriple()
                                                    coefficients["6.Logarithmic"] =
                                                            RegressionModel.fitLogarithmic(xInput, yInput, precision).toTriple()
                                                    coefficients["7.Hyperbolic"] =
                                                            RegressionModel.fitHyperbolic(xInput, yInput, precision).toTriple()
                                                    coefficients["8.e-Exponential"] =
                                                            RegressionModel.fitEExponential(xInput, yInput, precision).toTriple()

                                                    // Its result becomes the task's result. With no
                                                    // adapter data the task yields false instead, and
                                                    // the failure toast is shown.
                                                    ExcelHandler.writeExcel(
                                                            folder.path,
                                                            text.toString(),
                                                            "Central_Tendency",
                                                            adapter?.data!!,
                                                            multiClassTableData = coefficients
                                                    )
                                                } else false
                                            },
                                            callback = {
                                                if (it)
                                                    Toast.makeText(
                                                            requireContext(),
                                                            "Excel file saved successfully",
                                                            Toast.LENGTH_LONG
                                                    ).show()
                                                else
                                                    Toast.makeText(
                                                            requireContext(),
                                                            "Failed to save Excel file",
                                                            Toast.LENGTH_LONG
                                                    ).show()
                                            }
                                    ).execute(folder.path)
                                }
                                // Confirms the typed name, which runs the input callback above.
                                positiveButton(R.string.create)
                            }
                        } else {
                            // A choice that is not an existing directory reopens the chooser
                            // instead of exporting.
                            dialog.show()
                        }
                    }
                }
            } else {
                Toast.makeText(requireContext(), "Failed to get permission", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Once permission is granted, a file chooser picks the file and ExcelHandler.readExcel parses
     * it in a BackgroundTask. A non-null model replaces the adapter's data; a null result, which
     * is also returned when the adapter has no data, shows the failure toast.
     */
    private fun onImportClick(view: View) {
        requestPermissionsWithRationale(
                permissions = listOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE),
                requestCode = requestCode,
                rationaleMessage = "The application needs permission to read and write to external storage to continue. Give permission?\nIf you denied permission permanently (checked \"Don't ask again\"), Please go to Settings and grant it manually"
        ) { permissionGranted ->
            if (permissionGranted) {
                val fileDialog = MaterialDialog(requireContext())
                        .title(text = "Import from .xls")
                fileDialog.show {
                    fileChooser(
                            emptyTextRes = R.string.empty_folder_label
                    ) { dialog, file ->
                        if (file.exists() && file.isFile) {
                            BackgroundTask<String, Unit, DataAdapter.DataModel?>(
                                    process = {
                                        if (adapter?.data != null) ExcelHandler.readExcel(file.path) else null
                                    },
                                    callback = {
                                        if (it != null) {
                                            // Only the rows change; the result card keeps the
                                            // previous calculation until Calculate is pressed.
                                            adapter?.updateData(it)
                                            Toast.makeText(
                                                    requireContext(),
                                                    "Data was imported successfully",
                                                    Toast.LENGTH_LONG
                                            ).show()
                                        } else
                                            Toast.makeText(
                                                    requireContext(),
                                                    "Failed to import data",
                                                    Toast.LENGTH_LONG
                                            ).show()
                                    }
                            ).execute(file.path)
                        } else {
                            // A choice that is not an existing file reopens the chooser.
                            dialog.show()
                        }
                    }
                }
            } else {
                Toast.makeText(requireContext(), "Failed to get permission", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Stores the data JSON and the index of the chosen equation; indexOf gives -1 for a name not
     * in the array. A JsonIOException during serialisation skips the whole save, because apply is
     * never reached.
     */
    private fun saveState() {
        try {
            val prefs = context!!.getSharedPreferences("MainPref", Context.MODE_PRIVATE)

            val editor = prefs.edit()

            editor.putString(prefXDataKey, adapter?.data?.toJson())
            editor.putInt(prefEquationKey, equationTypes.indexOf(chosenEquation))

            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply()
        } catch (e: JsonIOException) {
        }
    }

    /**
     * Posting delays the scroll until the views just added in showResult have been laid out, so
     * their bottom edges are known.
     */
    private fun scheduleScrollToBottom() {
        view!!.scrollView.post {
            scrollToBottom()
        }
    }

    /**
     * Scrolls by the gap between the visible bottom edge and the last child's bottom plus padding:
     * bottom 2000, scrollY 500 and height 1200 give a delta of 300, and a negative delta scrolls
     * up. Any exception, such as one from a missing view, is dropped.
     */
    private fun scrollToBottom() {
        try {
            val lastChild = view!!.scrollView.getChildAt(view!!.scrollView.childCount - 1)
            val bottom = lastChild.bottom + view!!.scrollView.paddingBottom
            val sv: NestedScrollView = view!!.scrollView
            val delta = bottom - (sv.scrollY + sv.height)
            sv.smoothScrollBy(0, delta)
        } catch (e: Exception) {
        }
    }

    /**
     * Rebuilds the result card from xInput, yInput, regression and spannableString, with the text
     * at index 0 and a new chart below it at index 1. Without a calculation's data nothing is
     * added, but the scroll is still scheduled. Called after each calculation and from
     * onViewCreated to redraw a retained result.
     */
    private fun showResult() {
        if (xInput != null && yInput != null) {
            // Clears the old text and chart so that repeated calls do not stack views.
            view!!.resultLayout.removeAllViewsInLayout()
            if (resultView == null)
                resultView = layoutInflater.inflate(
                        R.layout.data_calculation_result,
                        view!!.resultLayout,
                        false
                ) as TextView
            else
            {
                // A retained text view may still sit in an older layout, and a view cannot have
                // two parents.
                if (resultView!!.parent != view!!.resultLayout)
                    (resultView!!.parent as? LinearLayout)?.removeView(resultView!!)
            }
            resultView!!.text = spannableString
            view!!.resultLayout.addView(
                    resultView,
                    0,
                    FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    )
            )
            Log.d("Regression", ".onClick: calculationResult.parent ${resultView?.parent}")
            view!!.resultCard.visibility = View.VISIBLE
            resultView!!.isFocusable = true
            resultView!!.requestFocus()

            // Text colour is applied from AppController after the view is attached.
            AppController.instance.applyTextColor(resultView!!)

            resultView!!.text = spannableString
            Log.d("Regression", ".onClick: calculationResult added")

            // onCalculateClick fits nothing without x values, so neither list is empty here.
            val maxX = xInput!!.max()!!
            val minX = xInput!!.min()!!
            val numberPoints = 50
            // Fifty evenly spaced samples from minX up to, but not including, maxX. With minX 0
            // and maxX 10 the step is 0.2 and the last sample is 9.8; equal minX and maxX give
            // fifty copies of one x.
            val xAxis = (0 until numberPoints).map { minX + (it.toDouble() / numberPoints) * (maxX - minX) }
            // One predicted y per sample, paired with xAxis by zip below.
            val yPredicted = regression!!.predict(xAxis)

            val entriesInput = ArrayList<Entry>()
            val entriesPredict = ArrayList<Entry>()

            // Sorting by x makes the input line run left to right, whatever order the rows were
            // entered in.
            xInput!!.zip(yInput!!).sortedBy { it.first }.forEach {
                entriesInput += Entry(it.first.toFloat(), it.second.toFloat())
            }
            xAxis.zip(yPredicted).sortedBy { it.first }.forEach {
                entriesPredict += Entry(it.first.toFloat(), it.second.toFloat())
            }

            val dataSetInput = LineDataSet(entriesInput, "Input")
            val dataSetPredict = LineDataSet(entriesPredict, "Equation")
            // The fitted curve is drawn as a plain line, with no point markers or value labels.
            dataSetPredict.setDrawValues(false)
            dataSetPredict.setDrawCircles(false)
            dataSetPredict.setColors(
                    ColorTemplate.VORDIPLOM_COLORS.toList()
            )

            val lineData = LineData(dataSetInput, dataSetPredict)

            // The chart takes the result layout's context, so it belongs to the current activity.
            val lineChart = LineChart(view!!.resultLayout.context)
            lineChart.data = lineData
            lineChart.description.text = ""
            lineChart.invalidate()
            chart = lineChart
            // A chart created just above has no parent, so this block runs on each call that
            // reaches it.
            if (chart!!.parent != view!!.resultLayout) {
                (chart?.parent as? LinearLayout)?.removeView(chart)
                val point = Point()
                activity?.windowManager?.defaultDisplay?.getSize(point)
                // The height is half the larger screen side, so 1080 by 2160 pixels gives 1080;
                // the width fills the card.
                val size = if (point.x > point.y) point.x / 2 else point.y / 2
                view!!.resultLayout.addView(
                        chart,
                        1,
                        LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                size
                        )
                )
                view!!.resultCard.visibility = View.VISIBLE
                chart!!.isFocusable = true
                chart!!.requestFocus()
                Log.d("Regression", ".onClick: chart added")
            }
        }
        scheduleScrollToBottom()
    }

    /**
     * Read on each use, so a change to the precision preference applies to the next calculation or
     * export.
     */
    private val precision: Int get() = AppController.instance.preferences.precision

    /**
     * After adding a row, scrolls the list to the adapter's selectedPosition.
     */
    private fun onAddClick(view: View) {
        adapter?.apply {
            addItem()
            this@RegressionFragment.view!!.dataList.scrollToPosition(selectedPosition)
        }
    }

    private fun onRemoveClick(view: View) {
        adapter?.apply {
            removeItem(lastIndex)
        }
    }

    private fun onResetClick(view: View) {
        adapter?.reset()
    }

    /**
     * Hides the keyboard and clears focus, then fits the chosen equation, formats its formula and
     * statistics into spannableString and calls showResult. Clearing chart and resultView first
     * makes showResult build new views.
     */
    private fun onCalculateClick(view: View, fab: View) {
        chart = null
        resultView = null
        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
        activity?.currentFocus?.clearFocus()
        listener?.onFragmentInteraction(Uri.EMPTY)

        adapter?.apply {
            // With no values there is nothing to fit or plot, so the last result stays.
            if (data.values.isEmpty()) return@apply
            xInput = data.values
            yInput = weights

            if (xInput != null && yInput != null) {
                val x = xInput!!
                val y = yInput!!
                // The spinner index picks the fit: 0 to 2 are polynomials of degree 1 to 3, then
                // come power, ab-exponential, logarithmic, hyperbolic and e-exponential. An index
                // outside 0 to 7 keeps the previous model and text.
                val fitted = when(equationTypes.indexOf(chosenEquation)) {
                    0 -> RegressionModel.fitPolynomial(x, y, 1, precision)
                    1 -> RegressionModel.fitPolynomial(x, y, 2, precision)
                    2 -> RegressionModel.fitPolynomial(x, y, 3, precision)
                    3 -> RegressionModel.fitPower(x, y, precision)
                    4 -> RegressionModel.fitAbExponential(x, y, precision)
                    5 -> RegressionModel.fitLogarithmic(x, y, precision)
                    6 -> RegressionModel.fitHyperbolic(x, y, precision)
                    7 -> RegressionModel.fitEExponential(x, y, precision)
                    else -> null
                }
                if (fitted != null) {
                    regression = fitted
                    // The formula is then rewritten without its carets and brackets, so all span
                    // ranges index into the shortened text.
                    spannableString = SpannableStringBuilder(regression!!.formula)
                }
            }
            // Each "^(...)" loses its caret and brackets; the exponent range is remembered
            val rangeSuperscript = mutableListOf<Pair<Int, Int>>()
            // Worked case "x^(3)+1": the caret is at 1 and the matching ')' at 4. Removing 1..3
            // gives "x3)+1", removing 2..3 gives "x3+1", and the range (1, 2) covers "3".
            while (spannableString.contains("^")) {
                val start = spannableString.indexOf("^")
                var end = start
                var currentDepth = 0
                // Depth is counted from the character after the caret, and the first point where
                // it falls back to zero is taken as the closing bracket.
                for (c in start + 1..spannableString.lastIndex) {
                    if (spannableString[c] == '(') {
                        currentDepth++
                    } else if (spannableString[c] == ')') {
                        currentDepth--
                    }

                    if (currentDepth <= 0) {
                        end = c
                        break
                    }
                }

                val withoutCaret = spannableString.removeRange(start, start + 2)
                // end was measured before the two-character removal, so the closing bracket now
                // sits at end - 2.
                spannableString = SpannableStringBuilder(withoutCaret.removeRange(end - 2, end - 1))
                rangeSuperscript += Pair(start, end - 2)
            }
            // Spans are set only after every caret is gone, because each removal pass replaces
            // spannableString with a new builder.
            for (range in rangeSuperscript) {
                Log.d("Regression","found spannable of ${spannableString.subSequence(range.first, range.second)}")

                spannableString.setSpan(
                        SuperscriptSpan(),
                        range.first,
                        range.second,
                        0
                )
                // Half-size text goes with the raised baseline for each exponent.
                spannableString.setSpan(
                        RelativeSizeSpan(0.5f),
                        range.first,
                        range.second,
                        0
                )
            }
            // Remaining bracketed groups lose their brackets; the enclosed range is remembered
            var rangeParentheses = mutableListOf<Pair<Int, Int>>()
            // Worked case "a(12)b": '(' is at 1 and its matching ')' at 4. Deleting index 1 gives
            // "a12)b", deleting 3..4 gives "a12b", and the range (1, 3) covers "12".
            while (spannableString.contains("(")) {
                val start = spannableString.indexOf("(")
                var end = start
                // Depth starts at 1 for the opening bracket at start, so the loop stops at its
                // matching close.
                var currentDepth = 1
                for (c in start + 1..spannableString.lastIndex) {
                    if (spannableString[c] == '(') {
                        currentDepth++
                    } else if (spannableString[c] == ')') {
                        currentDepth--
                    }

                    if (currentDepth <= 0) {
                        end = c
                        break
                    }
                }

                // Deleted in place, so the exponent spans set above are kept.
                val withoutOpening = spannableString.delete(start, start + 1)
                // After the first deletion the closing bracket has moved from end to end - 1.
                spannableString = withoutOpening.delete(end - 1, end)
                rangeParentheses += Pair(start, end - 1)
            }
            // Groups alternate between a "+"-prefixed superscript and a subscript
            var superscript = true
            // Counts the '+' characters inserted so far; each one shifts every later range right
            // by one.
            var insert = 0
            for (range in rangeParentheses) {
                Log.d("Regression", "found spannable of ${spannableString.subSequence(range.first, range.second)}")
                if (superscript) {
                    // Example with groups (1, 3) and (5, 6): '+' goes in at 1 and the first group
                    // becomes superscript over 2..4. The second group, with insert 1, becomes
                    // subscript over 6..7.
                    spannableString = spannableString.insert(range.first + insert, "+")
                    insert += 1
                    spannableString.setSpan(
                        SuperscriptSpan(),
                        range.first + insert,
                        range.second + insert,
                        0
                    )
                    spannableString.setSpan(
                        RelativeSizeSpan(0.5f),
                        range.first + insert,
                        range.second + insert,
                        0
                    )
                } else {
                    spannableString.setSpan(
                        SubscriptSpan(),
                        range.first + insert,
                        range.second + insert,
                        0
                    )
                    spannableString.setSpan(
                        RelativeSizeSpan(0.5f),
                        range.first + insert,
                        range.second + insert,
                        0
                    )
                }
                superscript = !superscript
            }
            // Rounds to precision decimal places by scaling: with precision 3, 0.123456 becomes
            // 123.456, round gives 123.0 and dividing by 1000 gives 0.123. kotlin.math.round sends
            // ties to the even integer.
            val scale = 10.0.pow(precision)
            val se = regression!!.standardError.times(scale).run(::round)
                    .div(scale)

            spannableString.append("\nStandard Error = $se")

            // Same rounding as for the standard error.
            val cor = regression!!.coefficientOfCorrelation.times(scale).run(::round)
                .div(scale)

            spannableString.append("\nCoef. of Correlation = $cor")

            showResult()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Throws when the host does not implement OnFragmentInteractionListener, so a wrong host fails
     * at attach time rather than on the first calculation.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment instance, with its adapter, model and formatted text, survives activity
        // recreation; only the view is rebuilt.
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_regression, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Detaches the chart and text view from their parents, so the retained fields do not carry the
     * old layout into the next one.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
        (chart?.parent as? LinearLayout)?.removeView(chart)
        (resultView?.parent as? LinearLayout)?.removeView(resultView)
        // The text view holds the old activity; showResult inflates a new one for the next layout.
        resultView = null
    }

    /**
     * Saves to preferences rather than to the bundle, so the data also comes back after the
     * fragment is created from scratch.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Log.d("Regression", "onSaveInstanceState: called")
        saveState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Reuses the retained adapter when the view is recreated and creates one only on first
        // creation.
        adapter = adapter ?: DataAdapter()
        equationTypes = resources.getStringArray(R.array.equations_names)
        chosenEquation = equationTypes[0]

        val prefs = requireContext().getSharedPreferences("MainPref", Context.MODE_PRIVATE)

        val jsonString = prefs.getString(prefXDataKey, "") ?: ""

        // Index stored by saveState, or 0 when there is none; it sets both the spinner and
        // chosenEquation.
        val id = prefs.getInt(prefEquationKey, 0)

        view.equationSpinner.setSelection(id)
        chosenEquation = equationTypes[id]

        // Stored data replaces the adapter's rows; any parse failure is ignored and the current
        // rows stay.
        try{
            adapter?.updateData(DataAdapter.DataModel.fromJson(jsonString))
        } catch (e: Exception) {
        }

        view.dataList.adapter = adapter
        view.dataList.layoutManager = LinearLayoutManager(context)

        view.valuesHeader.setText(R.string.data_y)

        view.addButton.setOnClickListener {
            onAddClick(it)
        }

        view.removeButton.setOnClickListener {
            onRemoveClick(it)
        }

        view.resetButton.setOnClickListener {
            onResetClick(it)
        }
        // Only position is used, as an index into equationTypes, so the spinner entries and the
        // array must line up.
        val listener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {
                Log.d("Regression","onItemSelectedListener: nothing selected")
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                chosenEquation = equationTypes[position]
                Log.d("Regression","onItemSelectedListener: $chosenEquation selected")
            }
        }
        view.equationSpinner.onItemSelectedListener = listener
        // Redraws a retained result into the new view; before any calculation it only schedules
        // the scroll.
        showResult()
        view.calculateButton.setOnClickListener {
            onCalculateClick(view, it)
        }

        view.exportButton.setOnClickListener {
            onExportClick(it)
        }

        view.importButton.setOnClickListener {
            onImportClick(it)
        }
    }

    /**
     * Implemented by the host activity; onCalculateClick calls it with Uri.EMPTY.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }
}
