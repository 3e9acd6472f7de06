package adapters;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.databinding.InverseBindingListener;

/**
 * The text-view binding calls that the generated bindings in app.ui make.
 */
public class BindingUtils {

    public static String getText(TextView view) {
        return view.getText().toString();
    }

    /**
     * Sets the text only when it differs, so that a two-way binding does not loop or move the
     * cursor.
     */
    public static void setTextIfChanged(TextView view, CharSequence text) {
        CharSequence old = view.getText();
        if (text == null ? old.length() == 0 : TextUtils.equals(text, old)) {
            return;
        }
        view.setText(text);
    }

    /**
     * Passes each text change on to the given watchers, then tells the listener that the text
     * changed.
     */
    public static void bindTextWatcher(TextView view, final TextWatcher before, final TextWatcher on,
            final TextWatcher after, final InverseBindingListener textChanged) {
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int afterCount) {
                if (before != null) before.beforeTextChanged(s, start, count, afterCount);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int beforeCount, int count) {
                if (on != null) on.onTextChanged(s, start, beforeCount, count);
                if (textChanged != null) textChanged.onChange();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (after != null) after.afterTextChanged(s);
            }
        });
    }
}
