/*
 * Binds one editable row: input shows and writes back the model's function text, label shows its
 * function number one way, and the button forwards clicks to onRemove. setModel ORs in dirty bit
 * 0x1 and forceRebind sets 0x2, and each requests a rebind. executeBindings takes and clears the
 * bits. Either bit reloads both texts, and only 0x2 attaches the click listener and the watcher.
 * Every path checks for a null model first.
 */
package app.ui;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.distribution.FunctionViewHolder.FunctionItemActions;

import callback.ClickHandler;

public class ItemSingleEditBindingImpl extends ItemSingleEditBinding implements ClickHandler.Callback {

  private static final IncludedLayouts sIncludes;

  private static final SparseIntArray sViewsWithIds;

  private final LinearLayout mboundView0;

  private final View.OnClickListener mCallback1;

  /**
   * Copies the whole current text of input into the model's function text on each change.
   */
  private InverseBindingListener inputWatcher = new InverseBindingListener() {
    @Override
    public void onChange() {
      String textString = TextViewBindingAdapter.getTextString(input);
      // model
      FunctionItemActions model = mModel;
      // model != null
      boolean modelJavaLangObjectNull = false;



      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {


        model.setFunctionText(((String) (textString)));
      }
    }
  };

  // 0x1: model changed, 0x2: full rebind (also attaches the listeners)
  private long mDirtyFlags = -1L;

  static {
    sIncludes = null;
    sViewsWithIds = null;
  }

  public ItemSingleEditBindingImpl(DataBindingComponent bindingComponent, View root) {
    // Four slots, all found by binding tag: 0 is the root layout, 1 the label, 2 the input and 3
    // the button.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }

  private ItemSingleEditBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (ImageButton) bindings[3]
        , (EditText) bindings[2]
        , (TextView) bindings[1]
        );
    this.actionButton.setTag(null);
    this.input.setTag(null);
    this.label.setTag(null);
    this.mboundView0 = (LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    // listeners
    this.mCallback1 = new ClickHandler(this, 1);
    // Sets the flags to exactly 0x2, replacing the initial -1, so the first pass attaches the
    // listeners and loads the text.
    forceRebind();
  }

  /**
   * sourceId is ignored because only one listener, with id 1, is ever built here.
   */
  @Override
  public final void onClick(int sourceId, View callbackArg_0) {
    // model
    FunctionItemActions model = mModel;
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
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // model
    FunctionItemActions model = mModel;
    String modelFunctionNumber = null;
    String modelFunctionText = null;

    // Without a model both strings stay null, and the views below are given null text.
    if ((dirtyFlags & 0x3L) != 0 && model != null) {



        // read model.functionNumber
        modelFunctionNumber = model.getFunctionNumber();
        // read model.functionText
        modelFunctionText = model.getFunctionText();
    }
    // Here the watcher is attached before the text is set. On a full rebind, a text that differs
    // from what is shown fires inputWatcher, which writes the value just read back through
    // setFunctionText.
    if ((dirtyFlags & 0x2L) != 0) {

      this.actionButton.setOnClickListener(mCallback1);
      TextViewBindingAdapter.setTextWatcher(this.input, null, null, null, inputWatcher);
    }
    // Either bit reloads the text: after setModel alone the flags are 0x1 and 0x1 & 0x3 is 1.
    if ((dirtyFlags & 0x3L) != 0) {

      TextViewBindingAdapter.setText(this.input, modelFunctionText);
      TextViewBindingAdapter.setText(this.label, modelFunctionNumber);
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
  public void setModel(FunctionItemActions Model) {
    // The model field is written outside the lock, and only the dirty bit is set under it.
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
