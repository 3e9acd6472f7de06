// Stand-in for FloatingTextButton (ru.dimorinny), which no registry here serves: a button that
// shows its title (android:text) and takes clicks.
package ru.dimorinny.floatingtextbutton;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class FloatingTextButton extends AppCompatButton {
    public FloatingTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
