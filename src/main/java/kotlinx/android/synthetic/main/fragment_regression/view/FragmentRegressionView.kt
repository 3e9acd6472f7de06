/*
 * Extension properties that find each widget of the regression layout by id on whichever View they
 * are read from. Nothing is cached: every read calls findViewById again. The receiver must
 * therefore be the inflated page or an ancestor of these views, and a missing id fails at the read
 * because each property is declared non-null.
 */
package kotlinx.android.synthetic.main.fragment_regression.view

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.renvovan.statcalc.R
import ru.dimorinny.floatingtextbutton.FloatingTextButton

/*
 * The view accessors that Kotlin's Android-extensions plugin made from fragment_regression.xml.
 */

val View.scrollView: NestedScrollView get() = findViewById(R.id.scrollView)
val View.resultLayout: LinearLayout get() = findViewById(R.id.resultLayout)
val View.resultCard: CardView get() = findViewById(R.id.resultCard)
val View.dataList: RecyclerView get() = findViewById(R.id.dataList)
val View.equationSpinner: Spinner get() = findViewById(R.id.equationSpinner)
val View.valuesHeader: TextView get() = findViewById(R.id.valuesHeader)
val View.addButton: ImageButton get() = findViewById(R.id.addButton)
val View.removeButton: ImageButton get() = findViewById(R.id.removeButton)
val View.resetButton: ImageButton get() = findViewById(R.id.resetButton)
/**
 * The layout's calculate button must be a FloatingTextButton for this typed lookup to succeed.
 */
val View.calculateButton: FloatingTextButton get() = findViewById(R.id.calculateButton)
val View.exportButton: ImageButton get() = findViewById(R.id.exportButton)
val View.importButton: ImageButton get() = findViewById(R.id.importButton)
