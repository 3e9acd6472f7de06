/*
 * MaterialDialog extensions: one resolves the theme's item selector drawable and tints it with the
 * theme ripple colour when it is a RippleDrawable; the other reaches the adapter of the dialog
 * content's recycler view.
 */
package app.recycler

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.R
import com.afollestad.materialdialogs.utils.MDUtil

object RecyclerSelectors {
    fun MaterialDialog.getItemSelector(): Drawable? {
        val drawable = MDUtil.resolveDrawable(context, attr = R.attr.md_item_selector)
        // A resolved colour of 0 is skipped, which leaves the drawable's own ripple colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && drawable is RippleDrawable) {
            MDUtil.resolveColor(context, attr = R.attr.md_ripple_color)
                    .takeIf { it != 0 }
                    ?.let { drawable.setColor(ColorStateList.valueOf(it)) }
        }
        return drawable
    }
    /**
     * Null when the content has no recycler view or that view has no adapter.
     */
    val MaterialDialog.listAdapter: RecyclerView.Adapter<*>?
        get() = view.contentLayout.recyclerView?.adapter
}
