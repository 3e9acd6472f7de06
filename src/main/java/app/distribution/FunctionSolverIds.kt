package app.distribution

import com.renvovan.statcalc.R

/**
 * The view ids that CentralTendencyFragment and FunctionSolverFragment look up.
 */
object FunctionSolverIds {
    val placeHolder = R.id.placeHolder
    val resultCard = R.id.resultCard
    val numClassesInput = R.id.numClassesInput
    val numClassesLabel = R.id.numClassesLabel
    val dataEnabledLabel = R.id.dataEnabledLabel
    val dataEnabledSwitch = R.id.dataEnabledSwitch
    val sampleSwitch = R.id.sampleSwitch
    val dataList = R.id.dataList
    val scrollView = R.id.scrollView
    val clearButton = R.id.clearButton
    val addButton = R.id.addButton
    val resetButton = R.id.resetButton
    val exportButton = R.id.exportButton
    val importButton = R.id.importButton
    val calculateButton = R.id.calculateButton
    val generateButton = R.id.generateButton

    val resultsContainer = R.id.resultsContainer
    val resultsCard = R.id.resultsCard
    val functionTypeSpinner = R.id.functionTypeSpinner
    val functionsList = R.id.functionsList
    val addFunctionButton = R.id.addFunctionButton
    val removeFunctionButton = R.id.removeFunctionButton
    val clearFunctionsButton = R.id.clearFunctionsButton
    val computeButton = R.id.computeButton
    val functionsScroller = R.id.functionsScroller
}
