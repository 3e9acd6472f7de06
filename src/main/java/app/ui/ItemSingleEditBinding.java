/*
 * Abstract binding for a list row with one text input, a label and an action button; it holds
 * those views and the FunctionItemActions model that a concrete subclass binds.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import app.distribution.FunctionViewHolder.FunctionItemActions;

public abstract class ItemSingleEditBinding extends ViewDataBinding {

  public final ImageButton actionButton;

  public final EditText input;

  /**
   * The subclass fills this from the model's function number, and no watcher reads it back.
   */
  public final TextView label;

  /**
   * Stays null until setModel runs; while it is null, edits and clicks reach no model.
   */
  protected FunctionItemActions mModel;

  protected ItemSingleEditBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton actionButton, EditText input, TextView label) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actionButton = actionButton;
    this.input = input;
    this.label = label;
  }

  public abstract void setModel(FunctionItemActions model);
}
