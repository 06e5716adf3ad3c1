/*
 * An EditText that asks the system to show the soft keyboard whenever it gains focus, the opposite
 * of the inputs that hide it. Losing focus does nothing, so hiding the keyboard is left to the
 * system or to the next focused field.
 */
package lorbetec.example.com.supplos_q_track_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardInput extends android.support.v7.widget.AppCompatEditText {
    public KeyboardInput(Context context) {
        super(context);
        initialize();
    }

    public KeyboardInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public KeyboardInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public void initialize() {
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager)
                        view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (hasFocus) {
                    // SHOW_IMPLICIT marks the request as not made explicitly by the user, so the
                    // system may decline it.
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }
}
