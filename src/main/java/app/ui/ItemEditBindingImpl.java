/*
 * Binds one editable row: inputOne shows the model's weight and inputTwo its value, typing in
 * either writes the text back through the matching setter, and the button forwards clicks to
 * onRemove. Pending work is kept as bits in mDirtyFlags: setModel ORs in 0x1, forceRebind sets
 * 0x2, and both request a rebind. executeBindings then takes and clears the bits. Either bit
 * refreshes both inputs from the model, and only 0x2 attaches the watchers and the click listener.
 * With no model set, the watchers and the click do nothing.
 */
package app.ui;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.distribution.DataViewHolder.DataItemHandlers;

import callback.ClickHandler;

public class ItemEditBindingImpl extends ItemEditBinding implements ClickHandler.Callback {

  private static final IncludedLayouts sIncludes;

  private static final SparseIntArray sViewsWithIds;

  private final LinearLayout mboundView0;

  private final View.OnClickListener mCallback4;

  /**
   * Runs on every text change in inputOne and copies the whole current text into the model's
   * weight.
   */
  private InverseBindingListener inputOneWatcher = new InverseBindingListener() {
    @Override
    public void onChange() {
      String textString = TextViewBindingAdapter.getTextString(inputOne);
      // model != null
      boolean modelJavaLangObjectNull = false;

      // model
      DataItemHandlers model = mModel;

      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {
        model.setWeight(((String) (textString)));
      }
    }
  };
  private InverseBindingListener inputTwoWatcher = new InverseBindingListener() {
    @Override
    public void onChange() {
      String textString = TextViewBindingAdapter.getTextString(inputTwo);
      // model != null
      boolean modelJavaLangObjectNull = false;

      // model
      DataItemHandlers model = mModel;

      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {
        model.setValue(((String) (textString)));
      }
    }
  };

  // 0x1: model changed, 0x2: full rebind (also attaches the listeners)
  private long mDirtyFlags = -1L;

  static {
    sIncludes = null;
    // Null means no view is found by id; mapBindings locates all four slots through their binding
    // tags.
    sViewsWithIds = null;
  }

  public ItemEditBindingImpl(DataBindingComponent bindingComponent, View root) {
    // mapBindings fills a four-slot array: slot 0 is the root layout and slots 1 to 3 are the
    // tagged row views.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }

  private ItemEditBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Slot 2 becomes inputOne and slot 1 becomes inputTwo, so slot order does not follow field
    // order.
    super(bindingComponent, root, 0
        , (EditText) bindings[2]
        , (ImageButton) bindings[3]
        , (EditText) bindings[1]
        );
    this.inputOne.setTag(null);
    this.actionButton.setTag(null);
    this.inputTwo.setTag(null);
    this.mboundView0 = (LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    // listeners
    this.mCallback4 = new ClickHandler(this, 1);
    // Overwrites the initial all-ones flags with 0x2, so the first pass both fills the inputs and
    // attaches the listeners.
    forceRebind();
  }

  /**
   * sourceId is not checked because this row builds only one click listener, with id 1.
   */
  @Override
  public final void onClick(int sourceId, View callbackArg_0) {
    // model
    DataItemHandlers model = mModel;
    // model != null
    boolean modelJavaLangObjectNull = false;



    modelJavaLangObjectNull = (model) != (null);
    if (modelJavaLangObjectNull) {



      model.onRemove(callbackArg_0);
    }
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Flags are swapped out under the lock, so a setModel arriving during this pass leaves a fresh
    // bit for the next pass instead of being lost.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // model
    DataItemHandlers model = mModel;
    String modelValue = null;
    String modelWeight = null;

    if ((dirtyFlags & 0x3L) != 0 && model != null) {



        // read model.value
        modelValue = model.getValue();
        // read model.weight
        modelWeight = model.getWeight();
    }
    // Runs with null text when no model is set. On the first pass the text is set before the
    // watchers below are attached, so it is not echoed back into the model.
    if ((dirtyFlags & 0x3L) != 0) {

      TextViewBindingAdapter.setText(this.inputOne, modelWeight);
      TextViewBindingAdapter.setText(this.inputTwo, modelValue);
    }
    // After setModel alone the flags are 0x1, and 0x1 & 0x2 is 0, so this block is skipped and the
    // watchers that are already attached stay.
    if ((dirtyFlags & 0x2L) != 0) {

      TextViewBindingAdapter.setTextWatcher(this.inputOne, null, null, null, inputOneWatcher);
      this.actionButton.setOnClickListener(mCallback4);
      TextViewBindingAdapter.setTextWatcher(this.inputTwo, null, null, null, inputTwoWatcher);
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
  public void setModel(DataItemHandlers Model) {
    this.mModel = Model;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(2);
    super.requestRebind();
  }

  public void forceRebind() {
    synchronized(this) {
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }
}
