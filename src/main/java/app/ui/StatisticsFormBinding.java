/*
 * Abstract binding for a distribution form. Its constructor receives every view in the layout:
 * cards, radio buttons, labels, a spinner, parameter fields and the calculate button. It keeps
 * only the scroll view and five text inputs as fields, and those inputs are the only views a
 * concrete subclass binds to the DistributionViewModel in mModel. The other views are passed in
 * but not stored.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;

import app.distribution.DistributionFragment.DistributionViewModel;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

public abstract class StatisticsFormBinding extends ViewDataBinding {

  public final EditText firstInput;

  public final EditText fourthInput;

  public final NestedScrollView scrollView;

  public final EditText secondInput;

  public final EditText thirdInput;

  public final EditText fifthInput;

  /**
   * Set through setModel; while it is null, input edits are not written anywhere.
   */
  protected DistributionViewModel mModel;

  /**
   * Only scrollView and the five inputs are assigned below. The remaining arguments are accepted
   * but not kept in this class.
   */
  protected StatisticsFormBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CardView CardLayout, FloatingTextButton distributionCalculate,
      RadioGroup distributionCalculationType, NestedScrollView scrollView,
      RadioButton distributionPBetween, TextView distributionPBetweenText1,
      TextView distributionPBetweenText2, RadioButton distributionPGreaterThan,
      TextView distributionPGreaterThanText1, TextView distributionPGreaterThanText2,
      EditText fifthInput, RadioButton distributionPLessThan,
      TextView distributionPLessThanText1, TextView distributionPLessThanText2,
      EditText firstInput, EditText fourthInput, EditText thirdInput,
      LinearLayout distributionPlaceHolder, CardView distributionPlaceHolderParent,
      EditText distributionPrameter1, TextView distributionPrameter1Title,
      EditText distributionPrameter2, TextView distributionPrameter2Title,
      EditText distributionPrameter3, TextView distributionPrameter3Title,
      Spinner distributionType, RadioButton distributionXFrom, EditText secondInput,
      TextView distributionXFromPText1, TextView distributionXFromPText2, LinearLayout linearLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.scrollView = scrollView;
    this.fifthInput = fifthInput;
    this.firstInput = firstInput;
    this.fourthInput = fourthInput;
    this.thirdInput = thirdInput;
    this.secondInput = secondInput;
  }

  public abstract void setModel(DistributionViewModel model);
}
