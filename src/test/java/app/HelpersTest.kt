/*
 * Robolectric checks of small helpers. They cover mapping Kotlin classes to boxed Java classes and
 * back, cutting a file name's extension, and deciding when a dialog's button bar is shown.
 */
package app

import app.dialog.DialogButtons
import app.files.stripExtension
import app.reflect.ClassReflection
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.checkbox.checkBoxPrompt
import com.renvovan.statcalc.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    @Test
    fun primitivesMapToTheirBoxedClasses() {
        assertEquals(Integer::class.java, ClassReflection.toJavaObjectType(Int::class))
        assertEquals(java.lang.Boolean::class.java, ClassReflection.toJavaObjectType(Boolean::class))
        // A class that is not a primitive comes back unchanged.
        assertEquals(String::class.java, ClassReflection.toJavaObjectType(String::class))
        assertEquals(Double::class, ClassReflection.toKotlinClass(java.lang.Double::class.java))
    }

    @Test
    fun stripExtensionCutsAtTheLastDotOnly() {
        // Only the last suffix is cut, and a name with no dot is returned whole.
        assertEquals("a.tar", File("dir/a.tar.gz").stripExtension())
        assertEquals("README", File("README").stripExtension())
    }

    @Test
    fun theButtonBarShowsForAVisibleButtonOrCheckBox() {
        // A fully set-up activity gives the dialogs a themed context to inflate in.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(DialogButtons.shouldShowButtonBar(null))
        // A dialog with neither a button nor a check box prompt keeps the bar hidden, as does a
        // null layout.
        assertFalse(DialogButtons.shouldShowButtonBar(MaterialDialog(activity).view.buttonsLayout))
        assertTrue(DialogButtons.shouldShowButtonBar(MaterialDialog(activity).positiveButton(text = "OK").view.buttonsLayout))
        assertTrue(DialogButtons.shouldShowButtonBar(MaterialDialog(activity).checkBoxPrompt(text = "Again?") {}.view.buttonsLayout))
    }
}
