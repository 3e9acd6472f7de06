/*
 * Two-way binds the distribution form's five text inputs to a DistributionViewModel. Each input is
 * filled from one model getter, and typing writes back through the matching setter. The scroll
 * view is the root, and the other views are located by layout id so that they fill their array
 * slots. Pending work is kept in mDirtyFlags: setModel ORs in 0x1, forceRebind sets 0x2, and
 * executeBindings takes and clears them. Either bit reloads the five texts, and only 0x2 attaches
 * the five watchers.
 */
package app.ui;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.renvovan.statcalc.R;

import app.distribution.DistributionFragment.DistributionViewModel;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

public class StatisticsFormBindingImpl extends StatisticsFormBinding {

  private static final IncludedLayouts sIncludes;

  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    // Maps layout ids to slots 6 to 30 for views found by id, leaving slots 0 to 5 for the tagged
    // root and the five inputs.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.distribution_prameter_1, 6);
    sViewsWithIds.put(R.id.distribution_prameter_2, 7);
    sViewsWithIds.put(R.id.distribution_prameter_3, 8);
    sViewsWithIds.put(R.id.distribution_type, 9);
    sViewsWithIds.put(R.id.distribution_prameter_2_title, 10);
    sViewsWithIds.put(R.id.distribution_prameter_1_title, 11);
    sViewsWithIds.put(R.id.distribution_prameter_3_title, 12);
    sViewsWithIds.put(R.id.CardLayout, 13);
    sViewsWithIds.put(R.id.distribution_calculation_type, 14);
    sViewsWithIds.put(R.id.distribution_p_lessThan, 15);
    sViewsWithIds.put(R.id.distribution_p_greaterThan, 16);
    sViewsWithIds.put(R.id.distribution_p_between, 17);
    sViewsWithIds.put(R.id.distribution_x_from, 18);
    sViewsWithIds.put(R.id.linearLayout, 19);
    sViewsWithIds.put(R.id.distribution_p_lessThan_text_1, 20);
    sViewsWithIds.put(R.id.distribution_p_lessThan_text_2, 21);
    sViewsWithIds.put(R.id.distribution_p_greaterThan_text_1, 22);
    sViewsWithIds.put(R.id.distribution_p_greaterThan_text_2, 23);
    sViewsWithIds.put(R.id.distribution_p_between_text_1, 24);
    sViewsWithIds.put(R.id.distribution_p_between_text_2, 25);
    sViewsWithIds.put(R.id.distribution_x_from_p_text_1, 26);
    sViewsWithIds.put(R.id.distribution_x_from_p_text_2, 27);
    sViewsWithIds.put(R.id.distribution_calculate, 28);
    sViewsWithIds.put(R.id.distribution_place_holder_parent, 29);
    sViewsWithIds.put(R.id.distribution_place_holder, 30);
  }

  /**
   * Each of the five watchers copies its input's full text into one setter: first into upperBound,
   * second into lowerBound, third into sdValue, fourth into probability and fifth into upperLimit.
   * With no model, the edit stays only in the view.
   */
  private InverseBindingListener firstWatcher = new InverseBindingListener() {
    @Override
    public void onChange() {
      String textString = TextViewBindingAdapter.getTextString(firstInput);
      // model != null
      boolean modelJavaLangObjectNull = false;

      // model
      DistributionViewModel model = mModel;

      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {
        model.setUpperBound(((String) (textString)));
      }
    }
  };
  private InverseBindingListener secondWatcher = new InverseBindingListener() {
    @Override
    public void onChange() {
      String textString = TextViewBindingAdapter.getTextString(secondInput);
      // model != null
      boolean modelJavaLangObjectNull = false;

      // model
      DistributionViewModel model = mModel;

      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {
        model.setLowerBound(((String) (textString)));
      }
    }
  };
  private InverseBindingListener thirdWatcher = new InverseBindingListener() {
    @Override
    public void onChange() {
      String textString = TextViewBindingAdapter.getTextString(thirdInput);
      // model != null
      boolean modelJavaLangObjectNull = false;

      // model
      DistributionViewModel model = mModel;

      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {
        model.setSdValue(((String) (textString)));
      }
    }
  };
  private InverseBindingListener fourthWatcher = new InverseBindingListener() {
    @Override
    public void onChange() {
      String textString = TextViewBindingAdapter.getTextString(fourthInput);
      // model != null
      boolean modelJavaLangObjectNull = false;

      // model
      DistributionViewModel model = mModel;

      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {
        model.setProbability(((String) (textString)));
      }
    }
  };
  private InverseBindingListener fifthWatcher = new InverseBindingListener() {
    @Override
    public void onChange() {
      String textString = TextViewBindingAdapter.getTextString(fifthInput);
      // model != null
      boolean modelJavaLangObjectNull = false;

      // model
      DistributionViewModel model = mModel;

      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {
        model.setUpperLimit(((String) (textString)));
      }
    }
  };

  // 0x1: model changed, 0x2: full rebind (also attaches the listeners)
  private long mDirtyFlags = -1L;

  public StatisticsFormBindingImpl(DataBindingComponent bindingComponent, View root) {
    // 31 slots cover indices 0 to 30, matching the highest id mapping above, 30 for the place
    // holder.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 31, sIncludes, sViewsWithIds));
  }

  private StatisticsFormBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Tagged views fill slots 0 to 5 out of field order: 0 is the scroll view root, then
    // firstInput 1, fifthInput 2, fourthInput 3, thirdInput 4 and secondInput 5.
    super(bindingComponent, root, 0
        , (CardView) bindings[13]
        , (FloatingTextButton) bindings[28]
        , (RadioGroup) bindings[14]
        , (NestedScrollView) bindings[0]
        , (RadioButton) bindings[17]
        , (TextView) bindings[24]
        , (TextView) bindings[25]
        , (RadioButton) bindings[16]
        , (TextView) bindings[22]
        , (TextView) bindings[23]
        , (EditText) bindings[2]
        , (RadioButton) bindings[15]
        , (TextView) bindings[20]
        , (TextView) bindings[21]
        , (EditText) bindings[1]
        , (EditText) bindings[3]
        , (EditText) bindings[4]
        , (LinearLayout) bindings[30]
        , (CardView) bindings[29]
        , (EditText) bindings[6]
        , (TextView) bindings[11]
        , (EditText) bindings[7]
        , (TextView) bindings[10]
        , (EditText) bindings[8]
        , (TextView) bindings[12]
        , (Spinner) bindings[9]
        , (RadioButton) bindings[18]
        , (EditText) bindings[5]
        , (TextView) bindings[26]
        , (TextView) bindings[27]
        , (LinearLayout) bindings[19]
        );
    // Only the six tagged views have their binding tags cleared here; views found by id are left
    // untouched.
    this.firstInput.setTag(null);
    this.fourthInput.setTag(null);
    this.scrollView.setTag(null);
    this.secondInput.setTag(null);
    this.thirdInput.setTag(null);
    this.fifthInput.setTag(null);
    setRootTag(root);
    // Turns the initial all-ones flags into exactly 0x2, so the first pass loads all five texts
    // and then attaches the watchers.
    forceRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // The swap happens under the lock, so a concurrent setModel sets a bit that survives for the
    // next pass.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // model
    DistributionViewModel model = mModel;
    String modelUpperBound = null;
    String modelLowerBound = null;
    String modelSdValue = null;
    String modelUpperLimit = null;
    String modelProbability = null;

    // The five getters are called only when a model exists. With none, all five strings stay null
    // and every input gets null text.
    if ((dirtyFlags & 0x3L) != 0 && model != null) {



        // read model.upperBound
        modelUpperBound = model.getUpperBound();
        // read model.lowerBound
        modelLowerBound = model.getLowerBound();
        // read model.sdValue
        modelSdValue = model.getSdValue();
        // read model.upperLimit
        modelUpperLimit = model.getUpperLimit();
        // read model.probability
        modelProbability = model.getProbability();
    }
    // Trace for setModel after the first pass: the flags are 0x1 and 0x1 & 0x3 is 1, so this block
    // runs; 0x1 & 0x2 is 0, so the watchers below are not attached again.
    if ((dirtyFlags & 0x3L) != 0) {

      TextViewBindingAdapter.setText(this.fifthInput, modelUpperLimit);
      TextViewBindingAdapter.setText(this.firstInput, modelUpperBound);
      TextViewBindingAdapter.setText(this.fourthInput, modelProbability);
      TextViewBindingAdapter.setText(this.thirdInput, modelSdValue);
      TextViewBindingAdapter.setText(this.secondInput, modelLowerBound);
    }
    // The watchers are attached after the text is set, so on the first pass the loaded values are
    // not written back into the model.
    if ((dirtyFlags & 0x2L) != 0) {

      TextViewBindingAdapter.setTextWatcher(this.fifthInput, null, null, null, fifthWatcher);
      TextViewBindingAdapter.setTextWatcher(this.firstInput, null, null, null, firstWatcher);
      TextViewBindingAdapter.setTextWatcher(this.fourthInput, null, null, null, fourthWatcher);
      TextViewBindingAdapter.setTextWatcher(this.thirdInput, null, null, null, thirdWatcher);
      TextViewBindingAdapter.setTextWatcher(this.secondInput, null, null, null, secondWatcher);
    }
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void setModel(DistributionViewModel Model) {
    // If this runs before the first pass, the flags become 0x2 | 0x1 = 0x3, and that pass both
    // loads the text and attaches the watchers.
    this.mModel = Model;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(1);
    super.requestRebind();
  }

  /**
   * Assigns rather than ORs, so a pending 0x1 bit is dropped; 0x2 alone still passes the 0x3 mask,
   * so the texts are reloaded anyway.
   */
  public void forceRebind() {
    synchronized(this) {
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }
}
