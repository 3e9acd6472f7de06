package app.recycler

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import androidx.recyclerview.widget.RecyclerView
import n1.c
import n1.e_2
import z0.c_2
import z0.f_2

object RecyclerSelectors {
    fun c_2.getItemSelector(): Drawable? {
        val drawable = e_2.n(context, attr = f_2.n)
        // RippleDrawable exists only from Lollipop; other drawables are returned unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && drawable is RippleDrawable) {
            // A zero color from the attribute leaves the drawable's own ripple color in place.
            c(this, attr = f_2.o)
                    .takeIf { it != 0 }
                    ?.let { drawable.setColor(ColorStateList.valueOf(it)) }
        }
        return drawable
    }
    /**
     * Null when the content layout has no recycler view.
     */
    val c_2.listAdapter: RecyclerView.Adapter<*>?
        get() = h().contentLayout.recyclerView?.adapter
}
