/*
 * A single-line field that keeps the soft keyboard hidden, takes text only from key events, and
 * shows the R.string.scan hint when empty. Each entry ends with Enter or a loss of focus, either
 * of which sets inputEnded. The next key-down then clears the field before the key is handled, so
 * a new entry replaces the previous one instead of being appended to it.
 */
package lorbetec.example.com.supplos_q_track_client.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import lorbetec.example.com.supplos_q_track_client.R;

import java.util.Objects;

public class ScanInput extends android.support.v7.widget.AppCompatEditText {
    /**
     * Set when an entry has finished; cleared as soon as the field has been emptied.
     */
    private boolean inputEnded;

    public ScanInput(Context context) {
        super(context);
        initialize();
    }

    public ScanInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ScanInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public void initialize() {
        setInputType(InputType.TYPE_NULL);
        setMaxLines(1);
        setHint(getContext().getString(R.string.scan));

        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager)
                        view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (hasFocus) {
                    // Hides any keyboard still open from a previously focused field, such as a
                    // KeyboardInput.
                    Objects.requireNonNull(imm).hideSoftInputFromWindow(view.getWindowToken(), 0);
                } else {
                    inputEnded = true;
                }
            }
        });

        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (inputEnded) {
                        setText("");
                        inputEnded = false;
                    }
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        inputEnded = true;
                    }
                }
                // Returning false passes the key on, so after a clear the character itself is
                // still inserted; Enter sets the flag only after the clear check, so it does not
                // wipe the text it ends.
                return false;
            }
        });
    }
}
