/*
 * Lets the user enter a data set in a list backed by DataAdapter, compute descriptive statistics
 * on it, draw a histogram or cumulative-frequency chart, and import or export it as an .xls
 * workbook. Both popup menus route every action through onMenuItemClick. It stores either
 * formatted text in resultText or a newly built chart in chartView, sets isChartShown, and calls
 * addResultsToDisplay to put one of them into the placeholder frame. Each statistic goes through
 * computeStatistic, which passes values, weights and the preferred decimal places to
 * DescriptiveStatistics and turns failures into message text. The instance is retained across
 * configuration changes, so onDetach unhooks views from the old layout and onViewCreated rebinds
 * everything and redisplays the last result. Data, the sample flag and the class count are saved
 * to shared preferences in onSaveInstanceState and read back in onViewCreated.
 */
package app.distribution

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvovan.statcalc.AppController
import com.renvovan.statcalc.R
import androidx.appcompat.view.ContextThemeWrapper
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser
import com.afollestad.materialdialogs.files.folderChooser
import com.afollestad.materialdialogs.input.input
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.utils.ColorTemplate
import com.google.gson.JsonIOException
import app.equation.DescriptiveStatistics
import ru.dimorinny.floatingtextbutton.FloatingTextButton
import kotlin.math.floor
import kotlin.math.round

/**
 * Implements PopupMenu.OnMenuItemClickListener itself, so both the calculate and generate menus
 * hand their clicks to onMenuItemClick. ExcelPermissionFragment supplies
 * requestPermissionsWithRationale and requestCode, which import and export use.
 */
class CentralTendencyFragment : ExcelPermissionFragment(), PopupMenu.OnMenuItemClickListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach; it is notified with Uri.EMPTY before
     * each menu action runs.
     */
    private var listener: OnFragmentInteractionListener? = null

    /**
     * Holds the entered values, their weights and the data-enabled flag. It is created once in
     * onViewCreated and kept while the instance is retained, so most methods dereference it with
     * !! after a null guard.
     */
    private var adapter: DataAdapter? = null
    /**
     * Last chart built by a generate action. It is kept across view recreation so that
     * addResultsToDisplay can put it back into the new placeholder.
     */
    private var chartView: Chart<*>? = null
    /**
     * Text view that shows resultText; when null, addResultsToDisplay inflates a new one the next
     * time text is displayed.
     */
    private var calculationResultView: TextView? = null

    /**
     * Selects what the placeholder shows: true for chartView, false for the text view, and null
     * for nothing. Null is the state before any menu action, or after a chart was requested while
     * chartView was null.
     */
    private var isChartShown: Boolean? = null
    /**
     * Text of the last calculation, reapplied to a newly inflated text view after the view is
     * recreated.
     */
    private var resultText = ""

    /**
     * Passed to standard deviation, variance and coefficient of variation to choose the sample
     * form; mirrors sampleSwitch.
     */
    private var isSample: Boolean = true
    /**
     * Class count for binned charts. It is read from numClassesInput on each generate action,
     * stored as an Int in preferences, and converted back with toByte on restore.
     */
    private var numClasses: Byte = 6

    /**
     * Shared preference keys in the MainPref file, written by savePreferences and read by
     * onViewCreated.
     */
    private val keyXData = "CentralTendencyXData"
    private val keyIsSample = "CentralTendencyIsSample"
    private val keyNumClass = "CentralTendencyNumClass"

    /**
     * Throws a RuntimeException when the host does not implement OnFragmentInteractionListener, so
     * listener is set whenever attach succeeds.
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
        // Keeps this instance, with adapter, chartView and resultText, through configuration
        // changes, so onCreate runs once for it. onDetach and onViewCreated move the retained
        // views and data to each new layout.
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d("CentralTendency", "onCreateView: started")
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_central_tendency, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("CentralTendency", "onDestroy: started")
    }

    override fun onDetach() {
        super.onDetach()
        Log.d("CentralTendency", "onDetach: called")
        // Clearing listener drops the old activity. The retained chart is then detached from the
        // old placeholder, because a view that still has a parent cannot be added to the new
        // placeholder by addResultsToDisplay.
        listener = null

        (chartView?.parent as? FrameLayout)?.removeView(chartView)

        (calculationResultView?.parent as? FrameLayout)?.removeView(calculationResultView)
        // The text view holds the old activity; the next view inflates its own from resultText.
        calculationResultView = null
    }

    /**
     * Handles both popup menus. Focus is cleared and the keyboard hidden first, so the result view
     * can take focus. chartView and calculationResultView are cleared so each action builds a new
     * chart or inflates a new text view. Every case does nothing when adapter is null, and any
     * other id returns false so the click stays unhandled.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        activity?.currentFocus?.clearFocus()
        // The keyboard is closed through the fragment view's window token, covering input opened
        // by the class-count field or the data list.
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        view?.clearFocus()
        imm.hideSoftInputFromWindow(view?.windowToken, 0)

        chartView = null
        calculationResultView = null
        // Sent on every menu click, including ids that end up unhandled, because it runs before
        // the when.
        listener?.onFragmentInteraction(Uri.EMPTY)
        when (item?.itemId) {
            // Each single-statistic case replaces resultText, selects text mode and redisplays.
            // The calculate-all case below concatenates the same ten results.
            R.id.menu_calculate_arithmeticMean -> {
                adapter?.let {
                    resultText = arithmeticMeanResult()
                    isChartShown = false
                    addResultsToDisplay()
                }
            }
            R.id.menu_calculate_geometricMean -> {
                adapter?.let {
                    resultText = geometricMeanResult()
                    isChartShown = false
                    addResultsToDisplay()
                }
            }
            R.id.menu_calculate_quadraticMean -> {
                adapter?.let {
                    resultText = quadraticMeanResult()
                    isChartShown = false
                    addResultsToDisplay()
                }
            }
            R.id.menu_calculate_harmonicMean -> {
                adapter?.let {
                    resultText = harmonicMeanResult()
                    isChartShown = false
                    addResultsToDisplay()
                }
            }
            R.id.menu_calculate_mode -> {
                adapter?.let {
                    resultText = modeResult()
                    isChartShown = false
                    addResultsToDisplay()
                }
            }
            R.id.menu_calculate_median -> {
                adapter?.let {
                    resultText = medianResult()
                    isChartShown = false
                    addResultsToDisplay()
                }
            }
            R.id.menu_calculate_meanDeviation -> {
                adapter?.let {
                    resultText = meanDeviationResult()
                    isChartShown = false
                    addResultsToDisplay()
                }
            }
            R.id.menu_calculate_standardDeviation -> {
                adapter?.let {
                    resultText = standardDeviationResult()
                    isChartShown = false
                    addResultsToDisplay()
                }
            }
            R.id.menu_calculate_variance -> {
                adapter?.let {
                    resultText = varianceResult()
                    isChartShown = false
                    addResultsToDisplay()
                }
            }
            R.id.menu_calculate_coefficientOfVariation -> {
                adapter?.let {
                    resultText = coefficientOfVariationResult()
                    isChartShown = false
                    addResultsToDisplay()
                }
            }
            // The combined text lists the four means, mode, median, then the four dispersion
            // measures, one per line with no trailing newline.
            R.id.menu_calculate_all -> {
                adapter?.let {
                    // reset the resultText to start adding on it
                    resultText = ""

                    resultText += arithmeticMeanResult() + "\n"
                    resultText += geometricMeanResult() + "\n"
                    resultText += quadraticMeanResult() + "\n"
                    resultText += harmonicMeanResult() + "\n"

                    resultText += modeResult() + "\n"

                    resultText += medianResult() + "\n"

                    resultText += meanDeviationResult() + "\n"
                    resultText += standardDeviationResult() + "\n"
                    resultText += varianceResult() + "\n"
                    resultText += coefficientOfVariationResult()

                    isChartShown = false
                    addResultsToDisplay()
                }
            }

            R.id.menu_generate_histogram -> {
                adapter?.let {
                    // With the data-enabled flag off, the values are binned into numClasses
                    // classes. With it on, each value is paired with its own entry from
                    // adapter.weights as the bar height.
                    val list = if (!adapter!!.isDataEnabled) {
                        // An empty field, a non-numeric entry, a count below two, or a count
                        // outside the Byte range all fall back to 6.
                        numClasses =
                            requireView().findViewById<EditText>(R.id.numClassesInput).text.toString()
                                .toByteOrNull()?.takeIf { it > 1 } ?: 6
                        // With no data, minOrNull and maxOrNull are null, so the range falls back
                        // to 0..100. With 6 classes the width is max(round(1000 / 5), floor(1000 /
                        // 6) + 1) / 10 = 20, and every class has frequency 0.
                        val xValues = adapter!!.data.values
                        val xMin = xValues.minOrNull() ?: .0
                        val xMax = xValues.maxOrNull() ?: 100.0
                        val rangeBase = 10.0
                        // When all values are equal the range is 0. The first term of the width
                        // rounds to 0 and the second gives (0 + 1) / 10 = 0.1, so the width is
                        // never zero.
                        val xRange = xMax - xMin
                        // Class width is the range divided by numClasses - 1, rounded to one
                        // decimal place. For example, values from 2 to 13 with 6 classes give
                        // round(110 / 5) / 10 = 2.2. Where that rounds too low for the classes to
                        // pass xMax, or to zero, the width is the next tenth above range /
                        // numClasses, so the maximum still lands in a class despite the half-open
                        // upper bound.
                        val xRangeRounded =
                            maxOf(round((xRange * rangeBase) / (numClasses.toInt() - 1)),
                                floor(xRange * rangeBase / numClasses) + 1) / rangeBase
                        Log.i("CentralTendency", xRangeRounded.toString())

                        // Each pair is (class lower bound, count of values in [lower, upper)). The
                        // bar is drawn at the lower bound, not at the class midpoint. Bounds are
                        // computed as xMin + i * width in floating point.
                        val classes = ArrayList<Pair<Double, Double>>(numClasses.toInt())
                        for (i in 0 until numClasses) {
                            val lower = xMin + i * xRangeRounded
                            val upper = lower + xRangeRounded
                            val frequency =
                                xValues.count { it >= lower && it < upper }.toDouble()
                            val pair = Pair(lower, frequency)
                            Log.i(
                                "CentralTendency",
                                "$pair ${xValues.filter { it >= lower && it < upper }}"
                            )
                            classes.add(pair)
                        }

                        classes
                    } else {
                        // Pairs each value with the weight at the same index and orders the pairs
                        // by value; zip stops at the shorter list. For example, values [3, 1] with
                        // weights [2, 5] give [(1, 5), (3, 2)], so a bar of height 5 is drawn at x
                        // = 1.
                        adapter!!.data.values.zip(adapter!!.weights).sortedBy {
                            it.first
                        }
                    }

                    Log.d("CentralTendency", "prep line graph for $list")
                    // Each pair becomes one bar with x from first and height from second,
                    // converted to Float for the chart library.
                    val values = mutableListOf<BarEntry>()
                    for (item in list) {
                        values.add(BarEntry(item.first.toFloat(), item.second.toFloat()))
                    }
                    val freqXYSeries = BarDataSet(values, "Histogram")
                    freqXYSeries.setColors(ColorTemplate.VORDIPLOM_COLORS.toList())

                    val barData = BarData(freqXYSeries)
                    // A new chart is created with the fragment's context for every action; it only
                    // reaches the screen through addResultsToDisplay.
                    chartView = BarChart(context).apply {
                        setData(barData)
                        description.text = ""
                        invalidate()
                        setFitBars(true)
                        setDrawBarShadow(true)
                    }
                    isChartShown = true
                    addResultsToDisplay()
                }
            }

            // Builds two line series from the same (x, frequency) pairs as the histogram: running
            // totals from the left, and the total remaining after each point.
            R.id.menu_generate_cumulativeFrequency -> {
                adapter?.let {
                    // Binning is identical to the histogram case. The class list is an ArrayList,
                    // so the origin point can be inserted below.
                    val list = if (!adapter!!.isDataEnabled) {
                        numClasses =
                            requireView().findViewById<EditText>(R.id.numClassesInput).text.toString()
                                .toByteOrNull()?.takeIf { it > 1 } ?: 6
                        val xValues = adapter!!.data.values
                        val xMin = xValues.minOrNull() ?: .0
                        val xMax = xValues.maxOrNull() ?: 100.0
                        val rangeBase = 10.0
                        val xRange = xMax - xMin
                        val xRangeRounded =
                            maxOf(round((xRange * rangeBase) / (numClasses.toInt() - 1)),
                                floor(xRange * rangeBase / numClasses) + 1) / rangeBase
                        Log.i("CentralTendency", xRangeRounded.toString())

                        val classes = ArrayList<Pair<Double, Double>>(numClasses.toInt())
                        for (i in 0 until numClasses) {
                            val lower = xMin + i * xRangeRounded
                            val upper = lower + xRangeRounded
                            val frequency =
                                xValues.count { it >= lower && it < upper }.toDouble()
                            val pair = Pair(lower, frequency)
                            Log.i(
                                "CentralTendency",
                                "$pair ${xValues.filter { it >= lower && it < upper }}"
                            )
                            classes.add(pair)
                        }

                        classes
                    } else {
                        // toMutableList is needed because sortedBy returns a read-only List and
                        // the origin point may be inserted next.
                        adapter!!.data.values.zip(adapter!!.weights).sortedBy {
                            it.first
                        }.toMutableList()
                    }

                    // add point 0,0 if not present for perfect cumulative
                    if (Pair(0.0, 0.0) !in list) list.add(0, Pair(0.0, 0.0))

                    // sortBy is stable, so an inserted (0, 0) stays ahead of an existing pair at x
                    // = 0 with a nonzero count.
                    list.sortBy { it.first }

                    // totalFrequency starts at the sum and is decreased inside the loop, while
                    // summedFrequency grows. For counts 0 (the inserted origin), 3, 5 and 2, the
                    // cumulative series is 0, 3, 8, 10 and the other series is 10, 7, 2, 0; each
                    // point of the second series holds what lies after it.
                    var totalFrequency: Double = list.sumByDouble { it.second }

                    val cumulative = mutableListOf<Pair<Double, Double>>()
                    val dissimulative = mutableListOf<Pair<Double, Double>>()
                    var summedFrequency: Double = .0
                    for (item in list) {
                        summedFrequency += item.second
                        totalFrequency -= item.second
                        cumulative.add(Pair(item.first, summedFrequency))
                        dissimulative.add(Pair(item.first, totalFrequency))
                    }

                    Log.d("CentralTendency", "prep line graph for $cumulative")
                    val cumulativeValues = mutableListOf<Entry>()
                    for (item in cumulative) {
                        cumulativeValues.add(Entry(item.first.toFloat(), item.second.toFloat()))
                    }
                    val cumulativeXYSeries = LineDataSet(cumulativeValues, "Cumulative Frequency")

                    Log.d("CentralTendency", "prep line graph for $dissimulative")
                    val dissimulativeValues = mutableListOf<Entry>()
                    for (item in dissimulative) {
                        dissimulativeValues.add(Entry(item.first.toFloat(), item.second.toFloat()))
                    }
                    val dissimulativeXYSeries =
                        LineDataSet(dissimulativeValues, "Dissimulate Frequency").apply {
                            setColors(ColorTemplate.VORDIPLOM_COLORS.toList())
                        }

                    // Both series share one LineData, so they are drawn on the same axes.
                    val lineData = LineData(cumulativeXYSeries, dissimulativeXYSeries)
                    chartView = LineChart(context).apply {
                        setData(lineData)
                        description.text = ""
                        invalidate()
                    }
                    isChartShown = true
                    addResultsToDisplay()
                }
            }
            else -> return false
        }
        return true
    }


    /**
     * Shows the result selected by isChartShown in the placeholder frame, then scrolls to the
     * bottom. It is called after every menu action and once from onViewCreated. There it restores
     * the retained chart, or rebuilds the text view from resultText, for the new layout. The
     * placeholder is emptied first, so at most one result is visible.
     */
    private fun addResultsToDisplay() {
        Log.d("CentralTendency", ".addResultsToDisplay: called with textView = ${calculationResultView?.text}")

        val placeHolder = requireView().findViewById<FrameLayout>(R.id.placeHolder)
        placeHolder.removeAllViewsInLayout()
        if (isChartShown == true) {
            if (chartView != null) {
                // A chart whose parent is already this placeholder is not added again.
                if (chartView?.parent as? FrameLayout != placeHolder) {
                    (chartView?.parent as? FrameLayout)?.removeView(chartView)
                    val size = Point()
                    activity?.windowManager?.defaultDisplay?.getSize(size)
                    // Chart height is half the longer screen side. On a 1080 × 1920 display that
                    // is 960 pixels in either orientation.
                    val height = if (size.x > size.y) size.x / 2 else size.y / 2
                    placeHolder.addView(
                        chartView, 0, FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            height
                        )
                    )

                    requireView().findViewById<CardView>(R.id.resultCard).visibility = VISIBLE
                    chartView?.isFocusable = true
                    chartView?.requestFocus()
                    Log.d("CentralTendency", ".addResultsToDisplay: chart added")
                }
            } else {
                // A chart was expected but none exists, so the state drops to showing nothing and
                // later calls skip both branches.
                isChartShown = null
            }
        } else if (isChartShown == false) {
            // The TextView is inflated once and reused until a menu action or detach clears it.
            calculationResultView = calculationResultView ?: layoutInflater.inflate(
                R.layout.data_calculation_result,
                placeHolder,
                false
            ) as TextView

            if (calculationResultView?.parent as? FrameLayout != placeHolder) {
                (calculationResultView?.parent as? FrameLayout)?.removeView(calculationResultView)
            }

            placeHolder.addView(
                calculationResultView, 0, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
            )
            Log.d("CentralTendency", ".addResultsToDisplay: calculationResult.parent ${calculationResultView?.parent}")

            requireView().findViewById<CardView>(R.id.resultCard).visibility = VISIBLE
            calculationResultView?.isFocusable = true
            // Focus moves to the result after onMenuItemClick cleared it from the input fields.
            calculationResultView?.requestFocus()

            // Text color comes from AppController before the text is set. The text is always taken
            // from resultText, so a reused view shows the latest result.
            AppController.getInstance().applyTextColor(calculationResultView)
            calculationResultView?.text = resultText
            Log.d("CentralTendency", ".addResultsToDisplay: calculationResult added")

        }

        Log.d("CentralTendency", ".addResultsToDisplay: placeHolder visibility is ${placeHolder.visibility}")
        // Runs after either branch, and also when nothing was added.
        scrollToBottom()

        Log.d("CentralTendency", ".addResultsToDisplay: exiting with calculationResult = ${calculationResultView?.text}")
    }

    /**
     * Computes the required statistic.
     * The main purpose of this function is to reduce code by passing the function to be used as
     * an argument
     */
    private fun computeStatistic(
        statistic: (List<Double>, List<Double>, Int) -> Any,
        values: List<Double>,
        states: List<Double>
    ): String {
        // frequencies that are all one are not passed on
        val checkedStates = if (states.all { it == 1.0 }) ArrayList() else states
        // For three values, states [1, 1, 1] are dropped and an empty list is passed, so each
        // value counts once; [2, 0, 1] is kept as weights. Any exception from the statistic is
        // turned into the returned text, so the result line shows the message and the menu
        // handler never sees a throw.
        return try {
            // A result printed as a list, such as [2.0, 5.0], comes out as 2.0, 5.0 after the
            // trim, and surrounding spaces are removed too.
            statistic(values, checkedStates, getPrecision())
                .toString()
                .trim(' ', '[', ']')
        } catch (e: Exception) {
            Log.d("CentralTendency", "onMenuItemClick: error")
            e.printStackTrace()

            // Any message is formatted into the caller's result string exactly as a number would
            // be.
            e.message ?: e.localizedMessage ?: "Error"
        }
    }

    /**
     * Each result method reads values and weights from the adapter and formats the statistic into
     * its string resource. It needs a non-null adapter, which every caller checks or handles
     * first.
     */
    private fun arithmeticMeanResult(): String {
        val xValues: List<Double> = adapter!!.data.values
        return getString(
            R.string.arithmeticMean_result,
            computeStatistic(
                DescriptiveStatistics::arithmeticMean,
                xValues,
                adapter!!.weights
            )
        )
    }

    /**
     * The lambda adapts the four-argument call to computeStatistic's three-argument shape and
     * reads isSample when the statistic runs. Standard deviation and variance follow the same
     * pattern.
     */
    private fun coefficientOfVariationResult(): String {
        val xValues: List<Double> = adapter!!.data.values
        return getString(
            R.string.coefficientOfVariation_result,
            computeStatistic(
                { values, states, decimalPlaces ->
                    DescriptiveStatistics.coefficientOfVariation(
                        values, states, isSample, decimalPlaces
                    )
                },
                xValues,
                adapter!!.weights
            )
        )
    }

    private fun geometricMeanResult(): String {
        val xValues: List<Double> = adapter!!.data.values
        return getString(
            R.string.geometricMean_result,
            computeStatistic(
                DescriptiveStatistics::geometricMean,
                xValues,
                adapter!!.weights
            )
        )
    }

    private fun harmonicMeanResult(): String {
        val xValues: List<Double> = adapter!!.data.values
        return getString(
            R.string.harmonicMean_result,
            computeStatistic(
                DescriptiveStatistics::harmonicMean,
                xValues,
                adapter!!.weights
            )
        )
    }

    private fun meanDeviationResult(): String {
        val xValues: List<Double> = adapter!!.data.values
        return getString(
            R.string.meanDeviation_result,
            computeStatistic(
                DescriptiveStatistics::meanAbsoluteDeviation,
                xValues,
                adapter!!.weights
            )
        )
    }

    private fun medianResult(): String {
        val xValues: List<Double> = adapter!!.data.values
        return getString(
            R.string.median_result,
            computeStatistic(
                DescriptiveStatistics::median,
                xValues,
                adapter!!.weights
            )
        )
    }

    private fun modeResult(): String {
        val xValues: List<Double> = adapter!!.data.values
        return getString(
            R.string.mode_result,
            computeStatistic(DescriptiveStatistics::mode, xValues, adapter!!.weights)
        )
    }

    private fun quadraticMeanResult(): String {
        val xValues: List<Double> = adapter!!.data.values
        return getString(
            R.string.quadraticMean_result,
            computeStatistic(DescriptiveStatistics::quadraticMean, xValues, adapter!!.weights)
        )
    }

    private fun standardDeviationResult(): String {
        val xValues: List<Double> = adapter!!.data.values
        return getString(
            R.string.standardDeviation_result,
            computeStatistic(
                { values, states, decimalPlaces ->
                    DescriptiveStatistics.standardDeviation(values, states, isSample, decimalPlaces)
                },
                xValues,
                adapter!!.weights
            )
        )
    }

    private fun varianceResult(): String {
        val xValues: List<Double> = adapter!!.data.values
        return getString(
            R.string.variance_result,
            computeStatistic(
                { values, states, decimalPlaces ->
                    DescriptiveStatistics.variance(values, states, isSample, decimalPlaces)
                },
                xValues,
                adapter!!.weights
            )
        )
    }


    /**
     * Toggles weighted input. With data enabled, the adapter takes weights, dataEnabledLabel is
     * shown, and the class-count field and label are disabled, because both charts then use the
     * weights directly instead of binning.
     */
    private fun setInputEnabled(enabled: Boolean) {
        adapter?.setDataEnabled(enabled)

        if (enabled) {
            requireView().findViewById<TextView>(R.id.dataEnabledLabel).visibility = VISIBLE
            requireView().findViewById<TextView>(R.id.numClassesInput).isEnabled = false
            requireView().findViewById<TextView>(R.id.numClassesLabel).isEnabled = false
        } else {
            requireView().findViewById<TextView>(R.id.dataEnabledLabel).visibility = GONE
            requireView().findViewById<TextView>(R.id.numClassesInput).isEnabled = true
            requireView().findViewById<TextView>(R.id.numClassesLabel).isEnabled = true
        }
    }

    /**
     * Decimal places from the app preferences, passed as the third argument of every statistic.
     */
    private fun getPrecision(): Int {
        return AppController.getInstance().preferences.decimalPlaces
    }

    /**
     * Resets the adapter, then scrolls the list to the adapter's selectedPosition as it stands
     * after the reset. resetData performs the same reset without scrolling.
     */
    private fun clearData(v: View) {
        (adapter)?.let { adapter ->
            adapter.reset()
            requireView().findViewById<RecyclerView>(R.id.dataList).scrollToPosition(adapter.selectedPosition)
        }
    }

    /**
     * Appends one item through the adapter.
     */
    private fun generateDefault(v: View) {
        (adapter)?.let { adapter ->
            adapter.addItem()
        }
    }

    private fun resetData(v: View) {
        adapter?.reset()
    }

    /**
     * Both menus are inflated in a ContextThemeWrapper with the popup style and anchored on the
     * clicked button. The fragment is their click listener, so selections land in onMenuItemClick.
     */
    private fun showCalculateMenu(v: View, clickedView: View) {
        val themedContext = ContextThemeWrapper(v.context, R.style.AppTheme_PopupMenu)
        val menu = PopupMenu(themedContext, clickedView)
        menu.inflate(R.menu.menu_calculate)
        menu.setOnMenuItemClickListener(this)
        menu.show()
    }

    private fun showGenerateMenu(v: View, clickedView: View) {
        val themedContext = ContextThemeWrapper(v.context, R.style.AppTheme_PopupMenu)
        val menu = PopupMenu(themedContext, clickedView)
        menu.inflate(R.menu.menu_generate)
        menu.setOnMenuItemClickListener(this)
        menu.show()
    }

    /**
     * Only updates the flag; the shown result is not recomputed until another menu action runs.
     */
    private fun onSampleChanged(view: CompoundButton, checked: Boolean) {
        isSample = checked
    }

    private fun onDataEnabledSwitchChanged(view: CompoundButton, checked: Boolean) {
        setInputEnabled(checked)
    }

    /**
     * Asks for storage permission, then chains the steps: pick a folder, enter a file name, and
     * write the workbook through BackgroundTask. The summary holds all ten statistics. Each is the
     * text after the first = of its formatted result, or the whole text when there is no =.
     */
    private fun onExportClick(view: View) {
        val functionToDoWithGivenPath: (Boolean) -> Unit =
            { isContinue ->
                if (isContinue) {
                    val folderDialog = MaterialDialog(requireContext())
                    folderDialog.title(null, "Export to")
                    folderDialog.folderChooser(
                        emptyTextRes = R.string.empty_folder_label,
                        allowFolderCreation = true,
                        folderCreationLabel = R.string.new_folder
                    ) { dialog, file ->
                        if (file.exists() && file.isDirectory) {
                            val nameDialog = MaterialDialog(requireContext())
                            nameDialog.title(null, "Choose Excel file name to save")
                            nameDialog.input(
                                hint = "Excel file name",
                                prefill = "newExcelCentralTendency.xls",
                                inputType = InputType.TYPE_CLASS_TEXT
                            ) { inputDialog, text ->
                                BackgroundTask<String, Unit, Boolean>(
                                    process = { params: List<String> ->
                                        adapter?.data?.let {
                                            // Writes the adapter data and the summary. When the
                                            // adapter or its data is null, the task yields false
                                            // and the failure toast is shown.
                                            ExcelHandler.writeExcel(
                                                directory = file.path,
                                                fileName = text.toString(),
                                                sheetTitle = "Central_Tendency",
                                                data = adapter?.data!!,
                                                summaryData = mapOf(
                                                    "Arithmetic Mean" to arithmeticMeanResult().substringAfter("="),
                                                    "Geometric Mean" to geometricMeanResult().substringAfter("="),
                                                    "Quadratic Mean" to quadraticMeanResult().substringAfter("="),
                                                    "Harmonic Mean" to harmonicMeanResult().substringAfter("="),
                                                    "Mode" to modeResult().substringAfter("="),
                                                    "Median" to medianResult().substringAfter("="),
                                                    "Mean Deviation" to meanDeviationResult().substringAfter(
                                                        "="
                                                    ),
                                                    "Standard Deviation" to standardDeviationResult().substringAfter(
                                                        "="
                                                    ),
                                                    "Variance" to varianceResult().substringAfter("="),
                                                    "Coefficient of Variation" to coefficientOfVariationResult().substringAfter(
                                                        "="
                                                    )
                                                )
                                            )
                                        } ?: false
                                    },
                                    callback = { boolean: Boolean ->
                                        if (boolean) {
                                            // The toast reports the Boolean returned by the write.
                                            Toast.makeText(
                                                requireContext(),
                                                "Excel file saved successfully",
                                                Toast.LENGTH_LONG
                                            )
                                                .show()
                                        } else {
                                            Toast.makeText(
                                                requireContext(),
                                                "Failed to save Excel file",
                                                Toast.LENGTH_LONG
                                            )
                                                .show()
                                        }
                                    }
                                ).execute(file.path)
                            }
                            nameDialog.positiveButton(R.string.create)
                            nameDialog.show()
                        } else {
                            // A choice that is not an existing directory reopens the folder
                            // chooser.
                            dialog.show()
                        }
                    }
                    folderDialog.show()
                } else {
                    Toast.makeText(requireContext(), "Failed to get permission", Toast.LENGTH_LONG)
                        .show()
                }
            }

        // The callback receives whether permission was obtained; on false only a toast is shown.
        requestPermissionsWithRationale(
            listOf(
                READ_EXTERNAL_STORAGE,
                WRITE_EXTERNAL_STORAGE
            ),
            requestCode,
            "The application needs permission to read and write to external storage to continue. Give permission?\n" +
                    "If you denied permission permanently (checked \"Don't ask again\"), Please go to Settings and grant it manually",
            functionToDoWithGivenPath
        )
    }

    /**
     * Uses the same permission step as export, then opens a file chooser. The chosen .xls is
     * parsed by ExcelHandler.readExcel through BackgroundTask, and the callback loads the
     * resulting model into the adapter.
     */
    private fun onImportClick(view: View) {
        val functionToDoWithGivenPath: (Boolean) -> Unit =
            { isContinue ->
                if (isContinue) {
                    val fileDialog = MaterialDialog(requireContext())
                    fileDialog.title(null, "Import from .xls")
                    fileDialog.fileChooser(
                        emptyTextRes = R.string.empty_folder_label
                    ) { dialog, file ->
                        if (file.exists() && file.isFile) {
                            BackgroundTask<String, Unit, DataAdapter.DataModel?>(
                                process = { params: List<String> ->
                                    if (adapter?.data != null) ExcelHandler.readExcel(file.path) else null
                                },
                                callback = { data: DataAdapter.DataModel? ->
                                    if (data != null) {
                                        adapter?.updateData(data)
                                        // Applies the imported enabled flag, so the adapter mode
                                        // and the class-count controls match the loaded data.
                                        setInputEnabled(data.enabled)
                                        Toast.makeText(
                                            requireContext(),
                                            "Data was imported successfully",
                                            Toast.LENGTH_LONG
                                        )
                                            .show()
                                    } else {
                                        Toast.makeText(
                                            requireContext(),
                                            "Failed to import data",
                                            Toast.LENGTH_LONG
                                        )
                                            .show()
                                    }
                                }
                            ).execute(file.path)
                        } else {
                            // A pick that is not an existing file reopens the chooser.
                            dialog.show()
                        }
                    }
                    fileDialog.show()
                } else {
                    Toast.makeText(requireContext(), "Failed to get permission", Toast.LENGTH_LONG)
                        .show()
                }
            }

        requestPermissionsWithRationale(
            listOf(
                READ_EXTERNAL_STORAGE,
                WRITE_EXTERNAL_STORAGE
            ),
            requestCode,
            "The application needs permission to read and write to external storage to continue. Give permission?\n" +
                    "If you denied permission permanently (checked \"Don't ask again\"), Please go to Settings and grant it manually",
            functionToDoWithGivenPath
        )
    }

    /**
     * Writes the data as JSON, plus isSample and numClasses, to MainPref with apply. A
     * JsonIOException from toJson is thrown before apply, so none of the three values is written
     * by that call.
     */
    private fun savePreferences() {
        try {
            val editor = requireContext().getSharedPreferences(
                "MainPref", Context.MODE_PRIVATE
            ).edit()
            editor.putString(
                keyXData,
                adapter?.data?.toJson()
            )
            editor.putBoolean(keyIsSample, isSample)
            editor.putInt(keyNumClass, numClasses.toInt())
            editor.apply()
        } catch (e: JsonIOException) {
        }
    }

    /**
     * Posts the scroll so it runs after the newly added result has been laid out and has its final
     * size.
     */
    private fun scrollToBottom() {
        val scrollView = requireView().findViewById<NestedScrollView>(R.id.scrollView)
        scrollView.post { scrollToBottomInternal() }
    }

    /**
     * delta is the distance from the bottom of the visible area to the bottom of the last child
     * plus padding. For example, bottom 2400, scrollY 800 and height 1200 give a scroll of 400.
     * Any exception, such as a missing view or child, is ignored and no scroll happens.
     */
    private fun scrollToBottomInternal() {
        try {
            val scrollView = requireView().findViewById<NestedScrollView>(R.id.scrollView)
            val lastItem = scrollView.getChildAt(scrollView.childCount - 1)
            val bottom = lastItem.bottom + scrollView.paddingBottom
            val sy = scrollView.scrollY
            val sh = scrollView.height
            val delta = bottom - (sy + sh)
            scrollView.smoothScrollBy(0, delta)
        } catch (ignored: Exception) {
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Log.d("CentralTendency", "onSaveInstanceState: called")
        // Saving happens on each state save rather than on every edit.
        savePreferences()
    }

    /**
     * Runs for each new view. The adapter is created only on first use, and later views reuse the
     * retained one. Stored preference values replace the in-memory ones, which serve as defaults
     * when a key is absent.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d("CentralTendency", "onViewCreated: started")

        if (adapter == null) Log.d("CentralTendency", "onViewCreated: new adapter needed")
        adapter = adapter ?: DataAdapter()

        val preferences = requireContext().getSharedPreferences(
            "MainPref", Context.MODE_PRIVATE
        )
        val savedData = preferences.getString(keyXData, "") ?: ""
        isSample = preferences.getBoolean(keyIsSample, isSample)
        numClasses = preferences.getInt(keyNumClass, numClasses.toInt()).toByte()
        // If the stored data is absent or cannot be parsed, the exception is ignored and the
        // adapter keeps its current contents.
        try {
            adapter?.updateData(DataAdapter.DataModel.fromJson(savedData))
        } catch (e: Exception) {
        }

        requireView().findViewById<RecyclerView>(R.id.dataList).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.dataList).adapter?.notifyDataSetChanged()
        requireView().findViewById<RecyclerView>(R.id.dataList).layoutManager =
            LinearLayoutManager(context)

        // Shows the restored class count; generate actions read it back from this field.
        requireView().findViewById<EditText>(R.id.numClassesInput).setText(numClasses.toString())

        requireView().findViewById<ImageButton>(R.id.clearButton)
            .setOnClickListener { v -> clearData(v) }
        requireView().findViewById<ImageButton>(R.id.addButton)
            .setOnClickListener { v -> generateDefault(v) }
        requireView().findViewById<ImageButton>(R.id.resetButton)
            .setOnClickListener { v -> resetData(v) }

        requireView().findViewById<FloatingTextButton>(R.id.calculateButton)
            .setOnClickListener { v -> showCalculateMenu(view, v) }

        requireView().findViewById<FloatingTextButton>(R.id.generateButton)
            .setOnClickListener { v -> showGenerateMenu(view, v) }

        // isChecked is set before the listener is attached, so restoring the switch does not call
        // onSampleChanged.
        requireView().findViewById<Switch>(R.id.sampleSwitch).isChecked = isSample
        requireView().findViewById<Switch>(R.id.sampleSwitch)
            .setOnCheckedChangeListener { view, checked -> onSampleChanged(view, checked) }

        // Same order for the data switch: its state and the input controls are applied directly,
        // before the listener is added.
        requireView().findViewById<Switch>(R.id.dataEnabledSwitch).let {
            it.isChecked = adapter!!.isDataEnabled
            setInputEnabled(adapter!!.isDataEnabled)
        }
        requireView().findViewById<Switch>(R.id.dataEnabledSwitch).setOnCheckedChangeListener { view, checked -> onDataEnabledSwitchChanged(
            view,
            checked
        ) }

        requireView().findViewById<ImageButton>(R.id.exportButton)
            .setOnClickListener { v -> onExportClick(v) }
        requireView().findViewById<ImageButton>(R.id.importButton)
            .setOnClickListener { v -> onImportClick(v) }

        // Redisplays the retained chart, or the last result text, in the new layout; while
        // isChartShown is null nothing is shown.
        addResultsToDisplay()
    }


    /**
     * Implemented by the host activity; called with Uri.EMPTY when a menu action starts.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }
}
