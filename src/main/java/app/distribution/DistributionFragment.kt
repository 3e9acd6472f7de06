/*
 * Lets the user pick a probability distribution from a spinner, enter up to three parameters and
 * compute a probability, density or quantile with Apache Commons Math. The spinner callback stores
 * the choice in viewModel and relabels the parameter fields. The calculate button builds either a
 * RealDistribution or an IntegerDistribution, answers the query chosen in the radio group, appends
 * the mean, variance and support bounds to resultText, and passes that text to
 * addResultsToDisplay. Errors from building the distribution or from the query become Snackbar
 * messages. viewModel is saved as JSON to shared preferences in onSaveInstanceState and read back
 * in onCreateView, and the retained instance carries resultText and the result TextView over when
 * the view is rebuilt.
 */
package app.distribution

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.edit
import androidx.core.widget.NestedScrollView
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment

import com.renvovan.statcalc.AppController
import com.renvovan.statcalc.R
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import com.google.gson.JsonIOException

import app.ui.StatisticsFormBinding

import org.apache.commons.math3.distribution.BetaDistribution
import org.apache.commons.math3.distribution.BinomialDistribution
import org.apache.commons.math3.distribution.CauchyDistribution
import org.apache.commons.math3.distribution.ChiSquaredDistribution
import org.apache.commons.math3.distribution.ExponentialDistribution
import org.apache.commons.math3.distribution.FDistribution
import org.apache.commons.math3.distribution.GammaDistribution
import org.apache.commons.math3.distribution.GeometricDistribution
import org.apache.commons.math3.distribution.GumbelDistribution
import org.apache.commons.math3.distribution.HypergeometricDistribution
import org.apache.commons.math3.distribution.IntegerDistribution
import org.apache.commons.math3.distribution.LaplaceDistribution
import org.apache.commons.math3.distribution.LevyDistribution
import org.apache.commons.math3.distribution.LogNormalDistribution
import org.apache.commons.math3.distribution.LogisticDistribution
import org.apache.commons.math3.distribution.NakagamiDistribution
import org.apache.commons.math3.distribution.NormalDistribution
import org.apache.commons.math3.distribution.ParetoDistribution
import org.apache.commons.math3.distribution.PascalDistribution
import org.apache.commons.math3.distribution.PoissonDistribution
import org.apache.commons.math3.distribution.RealDistribution
import org.apache.commons.math3.distribution.TDistribution
import org.apache.commons.math3.distribution.TriangularDistribution
import org.apache.commons.math3.distribution.WeibullDistribution
import org.apache.commons.math3.distribution.ZipfDistribution
import org.apache.commons.math3.exception.NotPositiveException
import org.apache.commons.math3.exception.NotStrictlyPositiveException
import org.apache.commons.math3.exception.NumberIsTooLargeException
import org.apache.commons.math3.exception.NumberIsTooSmallException
import org.apache.commons.math3.exception.OutOfRangeException

import ru.dimorinny.floatingtextbutton.FloatingTextButton

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.round

/**
 * Lifecycle order matters here. onCreateView loads viewModel before binding it. onViewCreated
 * wires the listeners and redraws any retained result. onActivityCreated loads the names that the
 * spinner callback indexes into.
 */
class DistributionFragment : Fragment() {
    /**
     * Host activity, set in onAttach and cleared in onDetach; calculate notifies it before each
     * computation.
     */
    private var listener: FragmentInteractionListener? = null
    /**
     * Spinner entry names from R.array.distributions_names. Both calculate and onItemSelected pick
     * a distribution by these exact strings and do nothing when no branch matches.
     */
    private lateinit var distributionTypes: Array<String>
    /**
     * Result TextView, inflated once and then reused. Because the instance is retained, it can
     * outlive the layout it was added to, so addResultsToDisplay and onDetach detach it from its
     * old parent.
     */
    private var calculationResult: TextView? = null
    /**
     * Replaced by the saved copy in onCreateView before binding, so both the binding and the
     * spinner position use the restored state.
     */
    var viewModel = DistributionViewModel()
    private var resultsPending = false
    /**
     * Text of the last calculation. calculate rebuilds it from scratch, and addResultsToDisplay
     * redraws it, including after the view is recreated.
     */
    private var resultText = ""
    /**
     * Shared-preferences key under which saveState writes, and onCreateView reads, the JSON of
     * viewModel.
     */
    private val prefsKey = "DistributionViewModel"

    /**
     * Empties the placeholder and, when there is a result, inserts the reused TextView at index 0,
     * shows the result card, focuses the TextView and sets its colour and text. It scrolls to the
     * bottom in every case.
     */
    private fun addResultsToDisplay() {
        Log.d("Distribution", ".addResultsToDisplay: called with textView = ${calculationResult?.text}")
        val placeHolder = requireView().findViewById<LinearLayout>(R.id.distribution_placeholder)
        placeHolder.removeAllViewsInLayout()
        // A result is only shown while resultsPending is false and there is non-blank text.
        // Otherwise the placeholder, just emptied above, stays empty.
        if(!resultsPending && resultText.isNotBlank()) {
            // The first call inflates the view and later calls reuse it. If it still sits in
            // another LinearLayout, from a view hierarchy destroyed while the instance was
            // retained, it is removed there first, because addView throws for a child that already
            // has a parent.
            if(calculationResult == null) {
                // Inflated with attachToRoot false so it can be added below with explicit
                // MATCH_PARENT width and WRAP_CONTENT height.
                calculationResult = layoutInflater.inflate(R.layout.data_calculation_result, placeHolder, false) as TextView
            } else if(calculationResult?.parent != placeHolder) {
                (calculationResult?.parent as? LinearLayout)?.removeView(calculationResult)
            }
            placeHolder.addView(calculationResult, 0, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            Log.d("Distribution", ".addResultsToDisplay: calculationResult.parent ${calculationResult?.parent}")
            requireView().findViewById<CardView>(R.id.distribution_result_card).visibility = View.VISIBLE
            calculationResult?.isFocusable = true
            // Focus is requested on the result; calculate has already cleared the previous focus
            // and hidden the keyboard.
            calculationResult?.requestFocus()
            AppController.getInstance().applyTextColor(calculationResult)
            calculationResult?.text = resultText
            Log.d("Distribution", ".addResultsToDisplay: calculationResult added")
        }
        Log.d("Distribution", ".addResultsToDisplay: placeHolder visibility is ${placeHolder.visibility}")
        // Scrolling also runs when nothing was added, for example from onViewCreated when there is
        // no previous result.
        scrollToBottom()
        Log.d("Distribution", ".addResultsToDisplay: exiting with calculationResult = ${calculationResult?.text}")
    }

    /**
     * Decimal places for roundTo, read from the AppController preferences on every access, so a
     * changed setting applies to the next calculation without recreating the fragment.
     */
    private val precision: Int
        get() = AppController.getInstance().preferences.precision

    /**
     * Reads the three parameter fields, builds the distribution named in viewModel, answers the
     * query picked in the radio group and shows the result. A blank or unparseable field counts as
     * 0.0, and integer parameters are truncated with toInt, so 10.9 trials becomes 10. If no
     * distribution was built, because a constructor threw or the name matched no branch, it
     * returns without changing resultText or the display.
     */
    private fun calculate(rootView: View, clickedView: View) {
        // Hides the soft keyboard for the fragment's window and clears the current focus before
        // computing.
        val inputMethodManager =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(
            rootView.windowToken,
            0
        )
        activity?.currentFocus?.clearFocus()
        // Tells the host a calculation started; the URI passed carries no data.
        listener?.onFragmentInteraction(Uri.EMPTY)
        val val1 =
            requireView().findViewById<EditText>(R.id.distribution_param1).text.toString()
                .toDoubleOrNull() ?: 0.0
        val val2 =
            requireView().findViewById<EditText>(R.id.distribution_param2).text.toString()
                .toDoubleOrNull() ?: 0.0
        val val3 =
            requireView().findViewById<EditText>(R.id.distribution_param3).text.toString()
                .toDoubleOrNull() ?: 0.0
        // At most one of these is set by the when below. The code after it picks discrete or
        // continuous handling by which one is non-null.
        var realDistribution: RealDistribution? = null
        var integerDistribution: IntegerDistribution? = null
        val distributionName = viewModel.distributionName
        // Each branch constructs one Commons Math distribution from val1 to val3, falling back to
        // null on failure. The catch maps the exception types the library throws for bad
        // parameters to a readable Snackbar message, or else uses the exception's own message.
        // With every field blank, the Normal branch gets a standard deviation of 0 and shows the
        // standard-deviation message.
        when(distributionName) {
            "Beta distribution" -> kotlin.run {
                realDistribution = try {
                    // This check rejects shapes that are not positive with its own message, and the
                    // catch shows it like any library exception.
                    if(val1 <= 0 || val2 <= 0) throw IllegalArgumentException("Shape parameters must be positive")
                    BetaDistribution(val1, val2, BetaDistribution.DEFAULT_INVERSE_ABSOLUTE_ACCURACY)
                } catch(e: Exception) {
                    Snackbar.make(rootView, "Error: ${e.localizedMessage}", Snackbar.LENGTH_LONG).show()
                    null
                }
            }
            "Binomial distribution" -> kotlin.run {
                integerDistribution = try {
                    // Trials are truncated to Int. The library rejects a negative trial count with
                    // NotPositiveException and a probability outside 0 to 1 with
                    // OutOfRangeException, which the catch maps to its two messages.
                    BinomialDistribution(val1.toInt(), val2)
                } catch(e: Exception) {
                    val message = if (e is NotPositiveException) "Number of trials must be positive"
                    else if (e is OutOfRangeException) "Probability of success must be a fraction of 1"
                    else e.localizedMessage
                    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
                    null
                }
            }
            "Zipf distribution" -> kotlin.run {
                integerDistribution = try {
                    // The element count is truncated to Int, so an entry of 0.5 becomes 0 and ends
                    // in the NotStrictlyPositiveException message.
                    ZipfDistribution(val1.toInt(), val2)
                } catch(e: Exception) {
                    val message = if(e is NotStrictlyPositiveException) "Number of elements & exponent must be greater than zero"
                    else e.localizedMessage
                    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
                    null
                }
            }
            "Normal distribution" -> kotlin.run {
                realDistribution = try {
                    NormalDistribution(val1, val2, NormalDistribution.DEFAULT_INVERSE_ABSOLUTE_ACCURACY)
                } catch(e: Exception) {
                    val message = if(e is NotStrictlyPositiveException) "Standard deviation must be positive and greater than 0"
                    else e.localizedMessage
                    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
                    null
                }
            }
            "Logistic distribution" -> kotlin.run {
                realDistribution = try {
                    LogisticDistribution(val1, val2)
                } catch(e: Exception) {
                    val message = if(e is NotStrictlyPositiveException) "Scale must be positive and greater than 0"
                    else e.localizedMessage
                    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
                    null
                }
            }
            "Triangular distribution" -> kotlin.run {
                realDistribution = try {
                    // The three fields are passed in field order. Ordering violations come back as
                    // NumberIsTooLargeException or NumberIsTooSmallException and get separate
                    // messages.
                    TriangularDistribution(val1, val2, val3)
                } catch(e: Exception) {
                    val message = when (e) {
                        is NumberIsTooLargeException -> "Lower limit must be less than Upper limit and mode must be less than or equal to Upper limit"
                        is NumberIsTooSmallException -> "Mode must be greater than or equal to lower limit"
                        else -> e.localizedMessage
                    }
                    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
                    null
                }
            }
            "Gumbel distribution" -> kotlin.run {
                realDistribution = try {
                    GumbelDistribution(val1, val2)
                } catch(e: Exception) {
                    val message = if(e is NotStrictlyPositiveException) "Scale must be positive and greater than 0"
                    else e.localizedMessage
                    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
                    null
                }
            }
            "Pareto distribution" -> kotlin.run {
                realDistribution = try {
                    ParetoDistribution(val1, val2, ParetoDistribution.DEFAULT_INVERSE_ABSOLUTE_ACCURACY)
                } catch(e: Exception) {
                    val message = if(e is NotStrictlyPositiveException) "Scale & shape must be positive and greater than 0"
                    else e.localizedMessage
                    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
                    null
                }
            }
            "L\u00e9vy distribution" -> kotlin.run {
                realDistribution = try {
                    LevyDistribution(val1, val2)
                } catch(e: Exception) {
                    val message = if(e is NotStrictlyPositiveException) "Scale must be positive and greater than 0"
                    else e.localizedMessage
                    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
                    null
                }
            }
            "Pascal distribution" -> kotlin.run {
                integerDistribution = try {
                    PascalDistribution(val1.toInt(), val2)
                } catch(e: Exception) {
                    val message = if(e is NotStrictlyPositiveException) "Number of successes must be positive"
                    else if(e is OutOfRangeException) "Probability of success must be a fraction of 1"
                    else e.localizedMessage
                    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
                    null
                }
            }
            "Exponential distribution" -> kotlin.run {
                realDistribution = try {
                    // Only val1 is used; setParameterLabels hides the other fields for this
                    // distribution, but they are still read above.
                    ExponentialDistribution(val1, ExponentialDistribution.DEFAULT_INVERSE_ABSOLUTE_ACCURACY)
                } catch(e: Exception) {
                    val message = if(e is NotStrictlyPositiveException) "Mean must be positive and greater than 0"
                    else e.localizedMessage
                    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
                    null
                }
            }
            "Weibull distribution" -> kotlin.run {
                realDistribution = try {
                    WeibullDistribution(val1, val2, WeibullDistribution.DEFAULT_INVERSE_ABSOLUTE_ACCURACY)
                } catch(e: Exception) {
                    val message = if(e is NotStrictlyPositiveException) "Shape & scale must be greater than zero"
                    else e.localizedMessage
                    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
                    null
                }
            }
            "Cauchy distribution" -> kotlin.run {
                realDistribution = try {
                    CauchyDistribution(val1, val2, CauchyDistribution.DEFAULT_INVERSE_ABSOLUTE_ACCURACY)
                } catch(e: Exception) {
                    val message = if(e is NotStrictlyPositiveException) "Scale parameter must be positive and greater than 0"
                    else e.localizedMessage
                    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
                    null
                }
            }
            "Poisson distribution" -> kotlin.run {
                integerDistribution = try {
                    // Passed as mean, convergence epsilon and maximum iterations, the last
                    // truncated to Int; the spinner labels the fields in the same order.
                    PoissonDistribution(val1, val2, val3.toInt())
                } catch(e: Exception) {
                    val message = if(e is NotStrictlyPositiveException) "Poisson mean must be positive and greater than 0"
                    else e.localizedMessage
                    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
                    null
                }
            }
            "Chi-squared distribution" -> kotlin.run {
                realDistribution = try {
                    // Only val1, the degrees of freedom, is used.
                    ChiSquaredDistribution(val1, ChiSquaredDistribution.DEFAULT_INVERSE_ABSOLUTE_ACCURACY)
                } catch(e: Exception) {
                    val message = if(e is NotStrictlyPositiveException) "Scale parameter must be positive and greater than 0"
                    else e.localizedMessage
                    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
                    null
                }
            }
            "Student's t-distribution" -> kotlin.run {
                realDistribution = try {
                    TDistribution(val1, TDistribution.DEFAULT_INVERSE_ABSOLUTE_ACCURACY)
                } catch(e: Exception) {
                    val message = if(e is NotStrictlyPositiveException) "Degrees of freedom must be positive and greater than 0"
                    else e.localizedMessage
                    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
                    null
                }
            }
            "F-distribution" -> kotlin.run {
                realDistribution = try {
                    FDistribution(val1, val2, FDistribution.DEFAULT_INVERSE_ABSOLUTE_ACCURACY)
                } catch(e: Exception) {
                    val message = if(e is NotStrictlyPositiveException) "Numerator & Denominator must be positive and greater than 0"
                    else e.localizedMessage
                    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
                    null
                }
            }
            "Nakagami distribution" -> kotlin.run {
                realDistribution = try {
                    // A shape below 0.5 comes back from the library as NumberIsTooSmallException,
                    // and a non-positive spread as NotStrictlyPositiveException.
                    NakagamiDistribution(val1, val2, NakagamiDistribution.DEFAULT_INVERSE_ABSOLUTE_ACCURACY)
                } catch(e: Exception) {
                    val message = if(e is NotStrictlyPositiveException) "Scale parameter must be positive and greater than 0"
                    else if(e is NumberIsTooSmallException) "Shape(Location) parameter must be greater than 0.5"
                    else e.localizedMessage
                    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
                    null
                }
            }
            "Hyper-geometric distribution" -> kotlin.run {
                integerDistribution = try {
                    // Population size, number of successes and sample size, in the order the
                    // spinner labels them, each truncated to Int.
                    HypergeometricDistribution(val1.toInt(), val2.toInt(), val3.toInt())
                } catch(e: Exception) {
                    val message = when(e) {
                        is NotPositiveException -> "Number of successes must be greater than 0"
                        is NotStrictlyPositiveException -> "Population size must be positive and greater than 0"
                        is NumberIsTooLargeException -> "Number of successes & sample size must be greater than population size"
                        else -> e.localizedMessage
                    }
                    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
                    null
                }
            }
            "Gamma distribution" -> kotlin.run {
                realDistribution = try {
                    GammaDistribution(val1, val2, GammaDistribution.DEFAULT_INVERSE_ABSOLUTE_ACCURACY)
                } catch(e: Exception) {
                    val message = if(e is NotStrictlyPositiveException) "Shape & scale must be positive and greater than 0"
                    else e.localizedMessage
                    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
                    null
                }
            }
            "Geometric distribution" -> kotlin.run {
                integerDistribution = try {
                    // Only val1 is used, as the success probability. A value outside the range the
                    // library accepts comes back as OutOfRangeException.
                    GeometricDistribution(val1)
                } catch(e: Exception) {
                    val message = if(e is OutOfRangeException) "Probability of success must be a fraction of 1"
                    else e.localizedMessage
                    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
                    null
                }
            }
            "Log-normal distribution" -> kotlin.run {
                realDistribution = try {
                    LogNormalDistribution(val1, val2, LogNormalDistribution.DEFAULT_INVERSE_ABSOLUTE_ACCURACY)
                } catch(e: Exception) {
                    val message = if(e is NotStrictlyPositiveException) "Shape must be positive and greater than 0"
                    else e.localizedMessage
                    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
                    null
                }
            }
            "Laplace distribution" -> kotlin.run {
                realDistribution = try {
                    LaplaceDistribution(val1, val2)
                } catch(e: Exception) {
                    val message = if(e is NotStrictlyPositiveException) "Scale parameter must be positive & greater than 0"
                    else e.localizedMessage
                    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
                    null
                }
            }
        }

        // Discrete case. cumulativeProbability(x) is P(X <= x) and probability(x) is P(X = x), and
        // the lines below derive the strict and inclusive tail probabilities from these two.
        if(integerDistribution != null) {
            var p: Double
            resultText = ""
            val distribution = integerDistribution
            try {
                // A radio group with nothing checked (id -1) matches no branch, which leaves only
                // the summary lines below.
                when (requireView().findViewById<RadioGroup>(R.id.distribution_probDensityFunctionRadioGroup).checkedRadioButtonId) {
                    R.id.distribution_p_lessThan -> {
                        val x0 = requireView().findViewById<EditText>(R.id.distribution_less_than)
                            .text.toString().toIntOrNull() ?: 0
                        // Example, Binomial with 2 trials and p 0.5 at x0 = 1: P(X<=1) = 0.75 and
                        // P(X=1) = 0.5, so the three lines read 0.75, then 0.25 (which is P(X<1)),
                        // then 0.5.
                        resultText = "P = ${roundTo(distribution.cumulativeProbability(x0), precision)}\n"
                        resultText += "P-P(X=x) = ${roundTo(distribution.cumulativeProbability(x0) - distribution.probability(x0), precision)}\n"
                        resultText += "Probability of x = ${roundTo(distribution.probability(x0), precision)}\n"
                    }
                    R.id.distribution_p_greaterThan -> {
                        val x0 = requireView().findViewById<EditText>(R.id.distribution_greater_than)
                            .text.toString().toIntOrNull() ?: 0
                        p = distribution.probability(x0)
                        // 1 - P(X <= x0) + P(X = x0) is P(X >= x0). For the same Binomial at x0 =
                        // 1 that is 1 - 0.75 + 0.5 = 0.75, and the next line's 0.25 is P(X > 1).
                        val greaterThan = 1.0 - distribution.cumulativeProbability(x0) + p
                        resultText = "P = ${roundTo(greaterThan, precision)}\n"
                        resultText += "P-P(X=x) = ${roundTo(greaterThan - p, precision)}\n"
                        resultText += "Probability of x = ${roundTo(p, precision)}\n"
                    }
                    R.id.distribution_p_between -> {
                        val x0 = requireView().findViewById<EditText>(R.id.distribution_between_0)
                            .text.toString().toIntOrNull() ?: 0
                        val x1 = requireView().findViewById<EditText>(R.id.distribution_between_1)
                            .text.toString().toIntOrNull() ?: 0

                        // The library's two-argument form gives P(x0 < X <= x1), excluding x0. It
                        // throws NumberIsTooLargeException when x0 > x1, which the catch maps to
                        // the x0/x1 message; the bounds are not swapped in this branch.
                        val between = distribution.cumulativeProbability(x0, x1)
                        resultText = "P = ${roundTo(between, precision)}\n"
                    }
                    R.id.distribution_x_from -> {
                        val x = requireView().findViewById<EditText>(R.id.distribution_p_greaterthan_lessThan)
                            .text.toString().toDoubleOrNull() ?: 0.0
                        // The inverse CDF returns an Int, so it is not rounded. A probability
                        // outside 0 to 1 is rejected by the library and reported by the catch.
                        resultText = "X = ${distribution.inverseCumulativeProbability(x)}\n"
                    }
                }
            } catch (e: Exception) {
                // After a failed query, any lines appended before the throw stay in resultText,
                // and the summary lines below are still appended and displayed.
                val message = if(e is NotStrictlyPositiveException) "X out of range"
                else if(e is NumberIsTooLargeException) "x0 must be less than x1"
                else e.localizedMessage
                Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
            }
            // The support bounds are Ints and printed unrounded; only the mean and variance go
            // through roundTo.
            resultText += "Numerical Mean = ${roundTo(distribution.numericalMean, precision)}\n" +
                    "Numerical Variance = ${roundTo(distribution.numericalVariance, precision)}\n" +
                    "Support Lower Bound = ${distribution.supportLowerBound}\n" +
                    "Support Upper Bound = ${distribution.supportUpperBound}\n"
            addResultsToDisplay()
        } else {
            // Neither distribution was built, so it returns without touching resultText, and the
            // previous result stays on screen.
            if(realDistribution == null) return
            val distribution = realDistribution
            resultText = ""
            try {
                when (requireView().findViewById<RadioGroup>(R.id.distribution_probDensityFunctionRadioGroup).checkedRadioButtonId) {
                    R.id.distribution_p_lessThan -> {
                        val x0 = requireView().findViewById<EditText>(R.id.distribution_less_than)
                            .text.toString().toDoubleOrNull() ?: 0.0
                        // For a continuous distribution P(X <= x) and P(X < x) are equal, so only
                        // the CDF and the density at x0 are shown.
                        resultText = "P = ${roundTo(distribution.cumulativeProbability(x0), precision)}\n"
                        resultText += "PDF of x = ${roundTo(distribution.density(x0), precision)}\n"
                    }
                    // 1 - CDF gives the upper tail. The factor applied below moves x0 toward zero:
                    // 100 becomes 99.999999, -100 becomes -99.999999, and 0 is unchanged. abs
                    // keeps the shown probability non-negative.
                    R.id.distribution_p_greaterThan -> {
                        val x0 = requireView().findViewById<EditText>(R.id.distribution_greater_than)
                            .text.toString().toDoubleOrNull() ?: 0.0
                        // The lower point is scaled slightly before taking the cumulative probability
                        resultText = "P = ${roundTo(abs(1.0 - distribution.cumulativeProbability(x0 * 0.99999999)), precision)}\n"
                        resultText += "PDF of x = ${roundTo(distribution.density(x0), precision)}\n"
                    }
                    R.id.distribution_p_between -> {
                        var x0 = requireView().findViewById<EditText>(R.id.distribution_between_0)
                            .text.toString().toDoubleOrNull() ?: 0.0
                        var x1 = requireView().findViewById<EditText>(R.id.distribution_between_1)
                            .text.toString().toDoubleOrNull() ?: 0.0
                        // The swap lets the bounds be entered in either order: entries 5 and 2
                        // become x0 = 2 and x1 = 5.
                        if (x0 > x1) {
                            val temp = x1
                            x1 = x0
                            x0 = temp
                        }

                        // CDF difference across the interval; with x0 = 2 the lower point becomes
                        // 1.99999998 before its CDF is taken.
                        val between = abs(distribution.cumulativeProbability(x1) - distribution.cumulativeProbability(x0 * 0.99999999))
                        resultText = "P = ${roundTo(between, precision)}\n"
                    }
                    R.id.distribution_x_from -> {
                        val x = requireView().findViewById<EditText>(R.id.distribution_p_greaterthan_lessThan)
                            .text.toString().toDoubleOrNull() ?: 0.0
                        // Quantile for probability x; for a standard normal, x = 0.975 gives about
                        // 1.96 before rounding.
                        resultText = "X = ${roundTo(distribution.inverseCumulativeProbability(x), precision)}\n"
                    }
                }
            } catch (e: Exception) {
                // Same mapping as in the discrete case; text built before the throw stays, and the
                // summary still follows.
                val message = if(e is NotStrictlyPositiveException) "X out of range"
                else if(e is NumberIsTooLargeException) "x0 must be less than x1"
                else e.localizedMessage
                Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
            }
            // All four summary values are rounded. An infinite support bound stays infinite
            // through roundTo, and a NaN mean or variance stays NaN.
            resultText += "Numerical Mean = ${roundTo(distribution.numericalMean, precision)}\n" +
                    "Numerical Variance = ${roundTo(distribution.numericalVariance, precision)}\n" +
                    "Support Lower Bound = ${roundTo(distribution.supportLowerBound, precision)}\n" +
                    "Support Upper Bound = ${roundTo(distribution.supportUpperBound, precision)}\n"
            addResultsToDisplay()
        }
    }

    /**
     * Rounds to the given number of decimal places by scaling with 10^places. 0.123456 at 3 places
     * becomes round(123.456) = 123, then 0.123. kotlin.math.round sends ties to the even
     * neighbour, so a scaled value of exactly 2.5 becomes 2.
     */
    private fun roundTo(value: Double, places: Int): Double {
        val mult = 10.0.pow(places)
        return round(value * mult) / mult
    }

    /**
     * Writes viewModel's JSON into the MainPref preferences under prefsKey, the same pair
     * onCreateView reads. The edit extension applies the change without waiting for the disk
     * write. Only JsonIOException is caught, so any other failure propagates.
     */
    private fun saveState() {
        try {
            val sharedPreferences = requireContext().getSharedPreferences("MainPref", Context.MODE_PRIVATE)
            sharedPreferences.edit {
                putString(prefsKey, viewModel.serialize())
            }
        } catch(e: JsonIOException) {}
    }

    /**
     * Posts the scroll so it runs after the pending layout pass, when the newly added result has a
     * measured size.
     */
    private fun scrollToBottom() {
        val scrollView = requireView().findViewById<NestedScrollView>(R.id.distribution_nestedScrollView)
        scrollView.post {
            scrollDown()
        }
    }

    /**
     * Scrolls by the gap between the visible bottom edge and the end of the content. With
     * child.bottom 2000, paddingBottom 16, scrollY 500 and height 1200, it scrolls 316 pixels.
     * Every exception is swallowed, including requireView throwing when the view is gone before
     * the posted block runs.
     */
    private fun scrollDown() {
        try {
            val scrollView = requireView().findViewById<NestedScrollView>(R.id.distribution_nestedScrollView)
            val child = scrollView.getChildAt(scrollView.childCount - 1)
            // Distance from the visible bottom edge to the bottom of the last child
            val bottom =
                child.bottom + scrollView.paddingBottom - (scrollView.scrollY + scrollView.height)
            scrollView.smoothScrollBy(0, bottom)
        } catch(e: Exception) {}
    }

    /**
     * Tapping any label or input of the four query options checks the matching radio button, so
     * the checked id that calculate reads follows the field the user touched.
     */
    private fun setClickListeners() {
        val lessThan = View.OnClickListener { selectLessThan(it) }
        requireView().findViewById<TextView>(R.id.distribution_less_than_label).setOnClickListener(lessThan)
        requireView().findViewById<TextView>(R.id.distribution_less_than_label2).setOnClickListener(lessThan)
        requireView().findViewById<EditText>(R.id.distribution_less_than).setOnClickListener(lessThan)
        val greaterThan = View.OnClickListener { selectGreaterThan(it) }
        requireView().findViewById<TextView>(R.id.distribution_greater_than_label).setOnClickListener(greaterThan)
        requireView().findViewById<TextView>(R.id.distribution_greater_than_label_2).setOnClickListener(greaterThan)
        requireView().findViewById<EditText>(R.id.distribution_greater_than).setOnClickListener(greaterThan)
        val between = View.OnClickListener { selectBetween(it) }
        requireView().findViewById<TextView>(R.id.distribution_between_label).setOnClickListener(between)
        requireView().findViewById<TextView>(R.id.distribution_between_label_2).setOnClickListener(between)
        requireView().findViewById<EditText>(R.id.distribution_between_0).setOnClickListener(between)
        requireView().findViewById<EditText>(R.id.distribution_between_1).setOnClickListener(between)
        val xFrom = View.OnClickListener { selectXFrom(it) }
        requireView().findViewById<EditText>(R.id.distribution_p_greaterthan_lessThan)
            .setOnClickListener(xFrom)
        requireView().findViewById<TextView>(R.id.distribution_x_from_label)
            .setOnClickListener(xFrom)
        requireView().findViewById<TextView>(R.id.distribution_x_from_label_2)
            .setOnClickListener(xFrom)
    }

    /**
     * Each of these four methods checks one button in the radio group that calculate switches on.
     */
    private fun selectLessThan(view: View) {
        requireView().findViewById<RadioGroup>(R.id.distribution_probDensityFunctionRadioGroup).check(R.id.distribution_p_lessThan)
    }

    private fun selectGreaterThan(view: View) {
        requireView().findViewById<RadioGroup>(R.id.distribution_probDensityFunctionRadioGroup).check(R.id.distribution_p_greaterThan)
    }

    private fun selectBetween(view: View) {
        requireView().findViewById<RadioGroup>(R.id.distribution_probDensityFunctionRadioGroup).check(R.id.distribution_p_between)
    }

    private fun selectXFrom(view: View) {
        requireView().findViewById<RadioGroup>(R.id.distribution_probDensityFunctionRadioGroup).check(R.id.distribution_x_from)
    }
    /**
     * Sets the parameter labels from string resource ids and shows as many fields as ids are
     * given. One id hides fields 2 and 3, two ids hide field 3, and three show all. Field 1 is
     * never hidden here. Only labels and visibility change; typed values stay, and calculate still
     * reads the hidden fields.
     */
    private fun setParameterLabels(vararg labelStringIds: Int) {
        if(labelStringIds.isNotEmpty())
            requireView().findViewById<TextView>(R.id.distribution_parameter_1_label).setText(labelStringIds[0])
        if(labelStringIds.size >= 2) {
            requireView().findViewById<TextView>(R.id.distribution_parameter_2_label).setText(labelStringIds[1])
            requireView().findViewById<TextView>(R.id.distribution_parameter_2_label).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.distribution_param2).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.distribution_parameter_2_label).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.distribution_param2).visibility = View.GONE
        }

        if(labelStringIds.size >= 3) {
            requireView().findViewById<TextView>(R.id.distribution_parameter_3_label).setText(labelStringIds[2])
            requireView().findViewById<TextView>(R.id.distribution_parameter_3_label).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.distribution_param3).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.distribution_parameter_3_label).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.distribution_param3).visibility = View.GONE
        }
    }

    /**
     * Loads the spinner names and resets the name to the first entry. The spinner callback indexes
     * distributionTypes, so the array must be loaded before the spinner reports a selection; that
     * callback then sets the name from the selected position.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        distributionTypes = resources.getStringArray(R.array.distributions_names)
        viewModel.distributionName = distributionTypes[0]
    }

    /**
     * Throws at attach time when the host does not implement FragmentInteractionListener, since
     * calculate reports to it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across configuration changes, so viewModel, resultText and
        // calculationResult survive while the view is rebuilt.
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Restores the saved viewModel before inflating, so the binding below gets the restored
        // model. If reading or parsing fails, the catch keeps the current viewModel.
        val prefs = requireContext().getSharedPreferences("MainPref", Context.MODE_PRIVATE)
        val serialized = prefs.getString(prefsKey, "") ?: ""
        try {
            viewModel = DistributionViewModel.deserialize(serialized)
        } catch(e: Exception) {}
        val binding = DataBindingUtil.inflate<StatisticsFormBinding>(inflater,
        R.layout.fragment_distribution, container, false)
        // The binding holds this object; assigning a new viewModel later does not rebind it.
        binding.setModel(viewModel)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Clears the host reference and detaches the retained result view from the old layout, so it
     * can be added to a new placeholder later.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
        (calculationResult?.parent as? LinearLayout)?.removeView(calculationResult)
    }

    /**
     * Persistence is tied to the moments Android saves instance state; nothing else in this class
     * calls saveState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Log.d("Distribution", "onSaveInstanceState: called")
        saveState()
    }

    /**
     * Wires the click listeners, restores the spinner position, attaches the selection listener,
     * then redraws any retained result.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setClickListeners()
        requireView().findViewById<Spinner>(R.id.distribution_distribution_spinner).setSelection(viewModel.selectedIndex)
        requireView().findViewById<Spinner>(R.id.distribution_distribution_spinner).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Stores both the name and the position: calculate uses the name, and the next
                // onViewCreated restores the position from the saved model.
                viewModel.distributionName = distributionTypes[position]
                viewModel.selectedIndex = position
                // Relabels the parameter fields for each distribution, using the same names as
                // calculate's when. Triangular, Poisson and Hyper-geometric use three fields;
                // Exponential, Chi-squared, Student's t and Geometric use one; the rest use two.
                when(distributionTypes[position]) {
                    "Binomial distribution" -> setParameterLabels(R.string.trials, R.string.p)
                    "Beta distribution" -> setParameterLabels(R.string.alpha, R.string.betaShape)
                    "Zipf distribution" -> setParameterLabels(R.string.numberOfElements, R.string.exponent)
                    "Normal distribution" -> setParameterLabels(R.string.mean, R.string.sd)
                    "Logistic distribution" -> setParameterLabels(R.string.mu, R.string.s)
                    "Triangular distribution" -> setParameterLabels(R.string.a, R.string.b, R.string.c)
                    "Gumbel distribution" -> setParameterLabels(R.string.mu, R.string.betaScale)
                    "Pareto distribution" -> setParameterLabels(R.string.scale, R.string.shape)
                    "L\u00e9vy distribution" -> setParameterLabels(R.string.mu, R.string.cScale)
                    "Pascal distribution" -> setParameterLabels(R.string.r, R.string.p)
                    "Exponential distribution" -> setParameterLabels(R.string.mean)
                    "Weibull distribution" -> setParameterLabels(R.string.alpha, R.string.betaScale)
                    "Cauchy distribution" -> setParameterLabels(R.string.median, R.string.scale)
                    "Poisson distribution" -> setParameterLabels(R.string.pMean, R.string.epsilon, R.string.maxIterations)
                    "Chi-squared distribution" -> setParameterLabels(R.string.degreesOfFreedom)
                    "Student's t-distribution" -> setParameterLabels(R.string.degreesOfFreedom)
                    "F-distribution" -> setParameterLabels(R.string.numeratorDegreesOfFreedom, R.string.denominatorDegreesOfFreedom)
                    "Nakagami distribution" -> setParameterLabels(R.string.mu, R.string.omega)
                    "Hyper-geometric distribution" -> setParameterLabels(R.string.populationSize, R.string.numberOfSuccesses, R.string.sampleSize)
                    "Gamma distribution" -> setParameterLabels(R.string.shape, R.string.scale)
                    "Geometric distribution" -> setParameterLabels(R.string.p)
                    "Log-normal distribution" -> setParameterLabels(R.string.scale, R.string.shape)
                    "Laplace distribution" -> setParameterLabels(R.string.mu, R.string.betaScale)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                Log.d("Distribution", "onItemSelectedListener: nothing selected")
            }
        }

        // calculate receives the fragment's root view, which supplies the window token for hiding
        // the keyboard and the anchor for Snackbars.
        requireView().findViewById<FloatingTextButton>(R.id.distribution_calculate).setOnClickListener { calculate(view, it) }

        // Redraws a result kept from a previous view, or leaves the placeholder empty when there
        // is none.
        addResultsToDisplay()
    }

    /**
     * Implemented by the host activity; calculate calls it once per calculation with Uri.EMPTY.
     */
    interface FragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    /**
     * State that is saved as JSON with Gson and bound into the form; its initial values are the
     * defaults used when nothing was restored.
     */
    class DistributionViewModel {
        var distributionName: String = ""
        var upperBound: String = "11"
        var lowerBound: String = "7"
        var sdValue: String = "8"
        var upperLimit: String = "12"
        var probability: String = "0.4"
        var selectedIndex: Int = 1
        /**
         * Gson writes every non-transient field of this class, including distributionName and
         * selectedIndex.
         */
        fun serialize(): String = Gson().toJson(this, DistributionViewModel::class.java)
        companion object {
            // Gson throws on malformed JSON; onCreateView catches any exception from this call and
            // keeps its current model.
            fun deserialize(serializedData: String): DistributionViewModel =
                Gson().fromJson(serializedData, DistributionViewModel::class.java)
        }
    }
}
