/*
 * Gives tests one page of the running app and drives it as a user would: typing, tapping, choosing
 * from spinners and popups, entering data rows, and reading back texts and list rows. Every action
 * ends by idling the main looper, so the work it posted runs before the test reads the screen. The
 * fragment is fixed at construction, while view is looked up anew on each read.
 */
package com.renvovan.statcalc

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.R as MaterialR
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app as a user meets it: MainActivity started from the manifest (AppController first), one
 * page swiped on screen.
 */
class Screen(page: Int) {
    /**
     * setup() takes the activity through create, start and resume, so its views exist before the
     * page is switched.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val fragment: Fragment

    init {
        activity.findViewById<ViewPager>(R.id.pages_list).currentItem = page
        idle()
        // The page's fragment is taken as the first resumed one, so this relies on only the
        // current page being resumed.
        fragment = activity.supportFragmentManager.fragments.first { it.isResumed }
    }

    val view: View get() = fragment.requireView()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets background work (AsyncTask, the file chooser's listing) finish and post its result. */
    fun waitFor(done: () -> Boolean) {
        // Polls up to 100 times with 50 ms sleeps, about five seconds, before failing.
        repeat(100) {
            idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    fun type(id: Int, text: String) = view.findViewById<EditText>(id).setText(text)

    fun tap(id: Int) {
        view.findViewById<View>(id).performClick()
        idle()
    }

    fun choose(spinnerId: Int, item: String) {
        val spinner = view.findViewById<Spinner>(spinnerId)
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == item })
        idle()
    }

    /** The rows of a list, each as the texts it shows. */
    fun rows(listId: Int): List<List<String>> {
        val list = view.findViewById<RecyclerView>(listId)
        // A 10000-pixel-tall layout makes the list bind a holder for every row that fits; a row
        // lying beyond it would have no holder, and the non-null assertion would throw.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 10000)
        return (0 until list.adapter!!.itemCount).map { texts(list.findViewHolderForAdapterPosition(it)!!.itemView) }
    }

    fun row(listId: Int, position: Int): View {
        rows(listId)
        return view.findViewById<RecyclerView>(listId).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Resets the data rows and types each row's cells (value, then frequency or y) into its inputs. */
    fun enterRows(rows: List<List<String>>) {
        // After the reset, the first row is typed without tapping Add, so the reset is expected to
        // leave one empty row.
        tap(R.id.resetButton)
        rows.forEachIndexed { i, cells ->
            if (i > 0) tap(R.id.addButton)
            val edits = mutableListOf<EditText>()
            // The matcher always answers false, so find walks the whole row and gathers its
            // EditTexts in tree order; a row with more cells than inputs throws.
            find(row(R.id.dataList, i)) { if (it is EditText) edits += it; false }
            cells.forEachIndexed { j, cell -> edits[j].setText(cell) }
        }
    }

    fun snackbar(): String? = find(activity.window.decorView) { it.id == MaterialR.id.snackbar_text }?.let { (it as TextView).text.toString() }

    /** Taps the item with this title in the popup menu on screen. */
    fun pickFromPopup(title: String) {
        val content = shadowOf(activity.application).latestPopupWindow.contentView
        val list = (content as? ListView) ?: (content as ViewGroup).getChildAt(0) as ListView
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
        list.performItemClick(null, position, list.adapter.getItemId(position))
        idle()
    }

    /** Every visible text below a view, in order. */
    fun texts(root: View = view): List<String> = when {
        // EditTexts and Buttons are TextViews too, so typed values and button labels are included;
        // a hidden view drops its whole subtree.
        root.visibility != View.VISIBLE -> emptyList()
        root is TextView -> listOf(root.text.toString())
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        fun find(root: View, match: (View) -> Boolean): View? = when {
            match(root) -> root
            root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), match) }
            else -> null
        }
    }
}
