/*
 * Base for form screens that holds the send and reset views and switches their enabled and
 * clickable state. Subclasses must assign both fields before calling either toggle method, since
 * both methods use them directly.
 */
package lorbetec.example.com.supplos_q_track_client.activities;

import android.widget.TextView;

import lorbetec.example.com.supplos_q_track_client.R;

public abstract class FormActivity extends BaseActivity {
    protected TextView textViewSend;
    protected TextView textViewReset;

    /**
     * true restores the send label and its normal color; false also swaps the label to the pending
     * text and changes the background color.
     */
    protected void toggleSendButtonState(boolean state) {
        if (state) {
            // Restore send button state.
            textViewSend.setEnabled(true);
            textViewSend.setClickable(true);
            textViewSend.setText(R.string.send);
            textViewSend.setBackgroundColor(getResources().getColor(R.color.colorAlternate2));
        } else {
            // Disable send button.
            textViewSend.setEnabled(false);
            textViewSend.setClickable(false);
            textViewSend.setText(R.string.pending);
            textViewSend.setBackgroundColor(getResources().getColor(R.color.colorSecondaryDark));
        }
    }

    /**
     * Unlike the send toggle, this changes only the enabled and clickable state, not the text or
     * color.
     */
    protected void toggleResetButtonState(boolean state) {
        if (state) {
            // Restore reset button state.
            textViewReset.setEnabled(true);
            textViewReset.setClickable(true);
        } else {
            // Disable reset button.
            textViewReset.setEnabled(false);
            textViewReset.setClickable(false);
        }
    }
}
