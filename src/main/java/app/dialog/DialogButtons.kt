package app.dialog

import com.afollestad.materialdialogs.internal.button.DialogActionButtonLayout
import n1.e

object DialogButtons {
    /**
     * A null layout never shows the bar; otherwise any visible button is enough.
     */
    fun shouldShowButtonBar(layout: DialogActionButtonLayout?): Boolean {
        if (layout == null)
            return false
        return layout.visibleButtons.isNotEmpty() || layout.checkBoxPrompt.e()
    }
}
