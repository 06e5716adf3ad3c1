/*
 * Builds a confirmation dialog whose message is a string resource formatted from eleven string
 * arguments, then forwards the Confirm or Cancel press to the hosting activity. The activity is
 * cast to the listener when the dialog is created. An activity that lacks the interface therefore
 * fails with a ClassCastException at that point, not on the click.
 */
package lorbetec.example.com.supplos_q_track_client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import lorbetec.example.com.supplos_q_track_client.R;

/**
 * Shows the values that AddTransactionActivity.handleSend puts in the arguments, and hands the
 * user's answer to the activity, which must implement ConfirmSendTransactionDialogFragmentListener.
 */
public class ConfirmSendTransactionDialogFragment extends DialogFragment {
    /**
     * Both callbacks receive this fragment, so the activity can read its arguments or dismiss it.
     */
    public interface ConfirmSendTransactionDialogFragmentListener {
        void onDialogPositiveClick(DialogFragment dialog);
        void onDialogNegativeClick(DialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ConfirmSendTransactionDialogFragmentListener listener = (ConfirmSendTransactionDialogFragmentListener) getActivity();
        Bundle arguments = getArguments();
        // The keys are passed in the order of the format's placeholders. Bundle.getString returns
        // null for any key the arguments lack.
        String message = getString(R.string.confirm_send_transaction_dialog_message,
                arguments.getString("PART_NO"),
                arguments.getString("FROM"),
                arguments.getString("TO"),
                arguments.getString("QUANTITY"),
                arguments.getString("SCRAP"),
                arguments.getString("ACTUAL_CYCLE_TIME"),
                arguments.getString("ARG_STANDARD_CYCLE_TIME"),
                arguments.getString("ARG_DEFECT_TYPE"),
                arguments.getString("ARG_DEFECT_PART"),
                arguments.getString("ARG_REMEDY_TYPE"),
                arguments.getString("ARG_REMEDY_QUANTITY"));

        // The lambdas hand this fragment to the listener rather than the DialogInterface. The
        // builder's buttons dismiss the dialog after either press.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirm_send_transaction_dialog_title)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, (dialog, which) -> listener.onDialogPositiveClick(this))
                .setNegativeButton(R.string.cancel, (dialog, which) -> listener.onDialogNegativeClick(this))
                .create();
    }
}
