package com.renvovan.statcalc

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app as a user meets it: MainActivity started from the manifest, one page brought on screen.
 */
class Screen(page: Int) {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val fragment: Fragment

    init {
        activity.findViewById<ViewPager>(R.id.pages_list).currentItem = page
        idle()
        fragment = activity.supportFragmentManager.fragments.first { it.isResumed }
    }

    val view: View get() = fragment.requireView()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun type(id: Int, text: String) = view.findViewById<EditText>(id).setText(text)

    fun tap(id: Int) {
        view.findViewById<View>(id).performClick()
        idle()
    }

    /** Every visible text below a view, in order. */
    fun texts(root: View = view): List<String> = when {
        root.visibility != View.VISIBLE -> emptyList()
        root is TextView -> listOf(root.text.toString())
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }
}

/** Taps the item with this title in the popup menu on screen. */
fun Screen.pickFromPopup(title: String) {
    val content = shadowOf(activity.application).latestPopupWindow.contentView
    val list = (content as? ListView) ?: (content as ViewGroup).getChildAt(0) as ListView
    val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
    list.performItemClick(null, position, list.adapter.getItemId(position))
    idle()
}
