/*
 * Decides whether a dialog's action-button bar should show: only when a layout exists and it has
 * visible buttons or a visible checkbox prompt.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.dialog

import com.afollestad.materialdialogs.internal.button.DialogActionButtonLayout
import com.afollestad.materialdialogs.utils.isVisible

object DialogButtons {
    fun shouldShowButtonBar(layout: DialogActionButtonLayout?): Boolean {
        if (layout == null)
            return false
        return layout.visibleButtons.isNotEmpty() || layout.checkBoxPrompt.isVisible()
    }
}
