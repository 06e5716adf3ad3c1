/*
 * An EditText that shows today's date and opens a date picker instead of the soft keyboard when it
 * gains focus. inputEnded links the two listeners: losing focus or pressing Enter sets it, and the
 * next key-down clears the text first. As a result, new hardware key input replaces the old value
 * instead of being appended to it.
 */
package lorbetec.example.com.supplos_q_track_client.views;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import lorbetec.example.com.supplos_q_track_client.R;
import lorbetec.example.com.supplos_q_track_client.fragments.DatePickerFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class DateInput extends android.support.v7.widget.AppCompatEditText {
    /**
     * True once an entry is finished; the key listener reads it and resets it.
     */
    private boolean inputEnded;

    public DateInput(Context context) {
        super(context);
        initialize();
    }

    public DateInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public DateInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public void initialize() {
        // TYPE_NULL stops the soft keyboard from opening for typing, so text comes only from the
        // picker or from key events.
        setInputType(InputType.TYPE_NULL);
        setMaxLines(1);
        // The English locale keeps month abbreviations the same whatever language the device uses.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        Date today = new Date();
        setText(sdf.format(today));
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager)
                        view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (hasFocus) {
                    Objects.requireNonNull(imm).hideSoftInputFromWindow(view.getWindowToken(), 0);
                    DatePickerFragment dialog = new DatePickerFragment();
                    // The view's context must be an Activity, because the cast is needed to reach
                    // its fragment manager; the dialog is tagged with the R.string.date text.
                    dialog.show(((Activity) getContext()).getFragmentManager(), getContext().getString(R.string.date));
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
                // Returning false lets default handling still insert the character after any
                // clear.
                return false;
            }
        });
    }
}
