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
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.equation.Equation
import app.equation.EquationType
import app.equation.formatComplex
import app.equation.parseEquation
import app.equation.solveSystem

import com.renvovan.statcalc.AppController
import com.renvovan.statcalc.R
import com.google.android.material.snackbar.Snackbar
import com.google.gson.JsonIOException

import ru.dimorinny.floatingtextbutton.FloatingTextButton

import kotlin.math.pow

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [FunctionSolverFragment.FunctionSolverListener] interface
 * to handle interaction events.
 */
class FunctionSolverFragment : Fragment() {
    private lateinit var chosenFunction: EquationType
    private var listener: FunctionSolverListener? = null
    private var adapter: FunctionsAdapter? = null
    private var resultView: TextView? = null
    private var resultText: String = ""
    private var resultsPending: Boolean = false //if true, results are not added to the display


    /** Add results from the most recent calculation to the results layout.
     */
    private fun showResults() { Log.d("FunctionSolver", ".addResultsToDisplay: called with textView = ${resultView?.text}")
        val view = requireView()
        view.findViewById<LinearLayout>(R.id.resultsContainer).apply container@{
            //Remove previous calculation results from the layout, if any
            this.removeAllViewsInLayout()

            // The container is emptied on every call. It stays empty while results are pending or
            // when no result text exists yet, for example on first launch.
            if(!resultsPending && resultText.isNotBlank()) {
                // The result TextView is inflated once, without attaching it, and reused on every
                // later call until the fragment is detached.
                resultView =  resultView ?: (this@FunctionSolverFragment.layoutInflater
                        .inflate(R.layout.data_calculation_result, this, false) as TextView)
                resultView?.apply {
                    // A view can have only one parent, and addView throws if it is still attached
                    // elsewhere. After the page's view is recreated the retained resultView may
                    // still sit in the previous layout's container, so it is detached first.
                    if(this.parent as? LinearLayout != this@container){
                        this.parent?.let { (it as? LinearLayout)?.removeView(this) }
                    }
                    this@container.addView(this, 0,
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    Log.d("FunctionSolver", ".addResultsToDisplay: calculationResult.parent ${this.parent}")
                    requireView().findViewById<CardView>(R.id.resultsCard).visibility = View.VISIBLE
                    isFocusable = true
                    requestFocus()
                    AppController.getInstance().applyTextColor(this)
                    text = resultText
                    Log.d("FunctionSolver", ".addResultsToDisplay: calculationResult added")
                }
            }
            Log.d("FunctionSolver", ".addResultsToDisplay: calculationResult visibility is ${resultView?.visibility}")
        }
        postScrollToBottom()
        Log.d("FunctionSolver", ".addResultsToDisplay: exiting with calculationResult = ${resultView?.text}")
    }

    /**
     * @return (Int) the decimal places from the main preferences
     */
    private fun getDecimalPlaces(): Int {
        return AppController.getInstance().preferences.decimalPlaces
    }
    interface FunctionSolverListener {
        fun onFragmentInteraction(uri: Uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps adapter and resultText across configuration changes. The
        // new layout then reuses the old adapter.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_function_solver, container, false)
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        // Drops the retained result view, which holds the old activity; the next layout inflates
        // its own from resultText.
        resultView?.parent?.apply {
            if(this is LinearLayout) this.removeView(resultView)
        }
        resultView = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Log.d("FunctionSolver", "onSaveInstanceState: called")
        saveState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // An existing adapter is kept across view recreation, but its data is still replaced from
        // preferences below.
        adapter = adapter?:FunctionsAdapter()   //If adapter hasn't been initialized, create it

        val context = this.context!!
        //Retrieve functions data from shared preferences
        context.getSharedPreferences("MainPref", Context.MODE_PRIVATE).apply {
            // Data.parse falls back to a new Data holding the two sample equations when this
            // string is empty or not valid JSON.
            val functionsData = (getString("FunctionSolverFunctions", "")).orEmpty()
            // If nothing is saved yet, the spinner's current position is kept.
            val function = getInt("FunctionSolverFunction", requireView().findViewById<Spinner>(R.id.functionTypeSpinner).selectedItemPosition)
            // saveState writes chosenFunction.degree under this key, and it is read back here as a
            // type index and a spinner position. Each type's degree must equal its spinner
            // position, or the wrong type is restored.
            chosenFunction = EquationType.fromDegree(function)    //Set the function type
            requireView().findViewById<Spinner>(R.id.functionTypeSpinner).setSelection(function)
            //Set data to last functions data if available
            try{
                adapter?.data = FunctionsAdapter.Data.parse(functionsData)
                Log.d("FunctionSolver", functionsData)
                Log.d("FunctionSolver", adapter!!.data.functions.toString())
            }
            catch (e: Exception){

            }
        }
        requireView().findViewById<RecyclerView>(R.id.functionsList).apply {
            adapter = this@FunctionSolverFragment.adapter //bind the adapter to the functions list
            layoutManager = LinearLayoutManager(context)   //Set items to stack vertically
        }
        //Set buttons for adding/removing functions
        requireView().findViewById<ImageButton>(R.id.addFunctionButton).setOnClickListener {
            adapter?.addFunction()}
        // Removes the last function. When only one remains, removeFunction blanks it instead of
        // removing it.
        requireView().findViewById<ImageButton>(R.id.removeFunctionButton).setOnClickListener { adapter?.removeFunction(adapter!!.lastIndex) }
        requireView().findViewById<ImageButton>(R.id.clearFunctionsButton).setOnClickListener { adapter?.clearAll() }
        //Set on function type switch function
        requireView().findViewById<Spinner>(R.id.functionTypeSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {
                Log.d("FunctionSolver", "onItemSelectedListener: nothing selected")
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Only positions 0 and 1 change the type. Any other position keeps the previous
                // type but still refreshes the list.
                when(position){
                    0 -> {
                        chosenFunction = EquationType.LINEAR_EQUATION  //Set function type to linear equation
                        adapter?.setHint(this@FunctionSolverFragment.getString(R.string.linear_function_hint))
                    }
                    1 -> {
                        chosenFunction = EquationType.POLYNOMIAL_EQUATION  //Set function type to Polynomial
                        adapter?.setHint(this@FunctionSolverFragment.getString(R.string.polynomial_function_hint))
                    }
                }
                adapter?.notifyDataSetChanged()   //Notify adapter of data change
                Log.d("FunctionSolver", "onItemSelectedListener: ${StringBuilder().append(chosenFunction).append(" selected")}")
            }
        }

        view.findViewById<FloatingTextButton>(R.id.computeButton).setOnClickListener {//When Compute is pressed
            // Focus is cleared and the keyboard hidden before the equations are read.
            activity?.currentFocus?.clearFocus()
            val imm: InputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)

            listener?.onFragmentInteraction(Uri.EMPTY)
            adapter?.let { functions ->
                //Parse the equations, null if one of them is wrongly formatted:
                fun parseFunctions(): List<Equation>?{
                    return  try {
                        functions.data.functions.mapIndexed { index, function ->
                            try {
                                function.parseEquation(chosenFunction)
                            }
                            catch (e: Exception){
                                Snackbar.make(view, "function number ${index + 1} is wrongly formatted", Snackbar.LENGTH_LONG).show()
                                return null
                            }
                        }
                    }
                    catch (e: Exception){
                        throw e
                    }
                }

                fun solveEquations(equations: List<Equation>){
                    when(chosenFunction) {
                        EquationType.LINEAR_EQUATION -> {
                            // The result text is rebuilt from scratch on each compute and starts
                            // with a newline.
                            resultText = "\n" //Results start on a new line
                            equations.solveSystem().map { //Add results to final results string
                                // Rounds to the decimal-places preference. With 3 places, 1.23456
                                // becomes rint(1234.56) / 1000 = 1.235. Math.rint breaks ties
                                // toward the even neighbour, so 2.5 rounds to 2, not 3.
                                this@FunctionSolverFragment.resultText += "${it.key} = ${Math.rint(it.value * (10.0.pow(getDecimalPlaces()))) / (10.0.pow(getDecimalPlaces()))}" + "\n"    //Round results to decimal places preference
                            }
                            showResults()
                        }

                        EquationType.POLYNOMIAL_EQUATION -> {
                            resultText = "\n"
                            equations.mapIndexed { index, function ->
                                this@FunctionSolverFragment.resultText += "Function ${index + 1} roots:\n"   //Function root number
                                function.findRoots().map {
                                    this@FunctionSolverFragment.resultText += it.formatComplex(getDecimalPlaces()) + "\n"
                                }
                            }
                            showResults()
                        }
                    }
                }

                // Null means a snackbar has already been shown. Nothing is solved, and the
                // previous results stay on screen.
                val equations = parseFunctions() ?: return@let
                try {
                    solveEquations(equations)
                }
                catch (e: Exception){
                    Snackbar.make(view, "Error: ${e.message}", Snackbar.LENGTH_LONG).show()
                }
            }
        }
        //Add the last calculation results view (a TextView) to the view
        this.showResults()
    }

    private fun saveState() {
        try{
            val spEditor = context!!.getSharedPreferences("MainPref", Context.MODE_PRIVATE).edit()
            spEditor.putString("FunctionSolverFunctions", adapter?.data?.toJson())   //Save new functions data
            spEditor.putInt("FunctionSolverFunction", chosenFunction.degree)    //Save function type
            // apply writes to disk asynchronously, but the in-memory values that onViewCreated
            // reads are updated at once.
            spEditor.apply()
        }
        catch (e: JsonIOException){

        }
    }

    /** Posts a scroll to the bottom of the functions scroller. */
    private fun postScrollToBottom(){
        // Posted so it runs after layout, when the last child's bottom includes the newly added
        // result. For example, bottom 1200 + padding 16 − (scrollY 300 + height 800) scrolls 116
        // px down. A negative value scrolls up.
        requireView().findViewById<NestedScrollView>(R.id.functionsScroller).post{
            try{
                requireView().findViewById<NestedScrollView>(R.id.functionsScroller).apply {
                    smoothScrollBy(0, (getChildAt(childCount - 1).bottom + paddingBottom) - (scrollY + height))
                }
            }
            catch (e: Exception) {
                //exceptions while scrolling are ignored
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement FunctionSolverListener; attaching to any other context
        // throws.
        if (context is FunctionSolverListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }
}
