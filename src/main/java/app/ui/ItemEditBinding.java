/*
 * Abstract binding for a list row with two text inputs and an action button; it holds those view
 * references and the DataItemHandlers model that a concrete subclass reads and writes.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.databinding.ViewDataBinding;

import app.distribution.DataViewHolder.DataItemHandlers;

public abstract class ItemEditBinding extends ViewDataBinding {

  public final ImageButton actionButton;

  public final EditText inputOne;

  public final EditText inputTwo;

  /**
   * Stays null until setModel runs; while it is null the subclass neither reads from nor writes to
   * any model.
   */
  protected DataItemHandlers mModel;

  protected ItemEditBinding(Object _bindingComponent, View _root, int _localFieldCount,
      EditText inputOne, ImageButton actionButton, EditText inputTwo) {
    super(_bindingComponent, _root, _localFieldCount);
    this.inputOne = inputOne;
    this.actionButton = actionButton;
    this.inputTwo = inputTwo;
  }

  public abstract void setModel(DataItemHandlers model);
}
