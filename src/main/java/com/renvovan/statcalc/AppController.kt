/*
 * Application singleton that, once onCreate runs, exposes itself through the companion and owns
 * the preferences read from the private MainPref file. It also builds AlertDialogs on whatever
 * context the caller passes. The context property starts as the application itself and is replaced
 * by the activity only after MainActivity.onCreate has run.
 */
package com.renvovan.statcalc

import android.app.Application
import android.content.Context
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

class AppController : Application() {

    lateinit var preferences: AppPreferences
        private set

    /**
     * The activity on screen, so that dialogs can be shown on it; MainActivity sets it.
     */
    lateinit var context: Context

    override fun onCreate() {
        super.onCreate()
        // Until this runs, reading instance throws because it is lateinit, so nothing here can be
        // used before Application.onCreate.
        instance = this
        context = this
        preferences = AppPreferences(getSharedPreferences("MainPref", Context.MODE_PRIVATE))
    }

    fun showPurchaseDialog(context: Context, title: String, message: String) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    fun showThreeButtonDialog(
        context: Context, title: String, message: String,
        positiveText: String, positiveAction: () -> Unit,
        negativeText: String, negativeAction: () -> Unit,
        neutralText: String, neutralAction: () -> Unit
    ) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveText) { _, _ -> positiveAction() }
            .setNegativeButton(negativeText) { _, _ -> negativeAction() }
            .setNeutralButton(neutralText) { _, _ -> neutralAction() }
            .show()
    }

    /**
     * A null view is skipped. The colour is resolved against the application context, not an
     * activity.
     */
    fun applyTextColor(textView: TextView?) {
        textView?.setTextColor(ContextCompat.getColor(this, R.color.result_text))
    }

    companion object {
        lateinit var instance: AppController
            private set

        /**
         * Java callers reach this getter under the name instanceOf.
         */
        @JvmName("instanceOf")
        fun getInstance(): AppController = instance
    }
}
