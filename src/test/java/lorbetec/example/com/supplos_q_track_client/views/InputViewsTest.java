/*
 * Uses the add-transaction screen as a host for the input views. It checks that a DateInput shows
 * today in English dd-MMM-yyyy form and opens a DatePickerDialog on today when focused. It also
 * checks that a new scan replaces the previous text, and that keyboard fields show the soft
 * keyboard while scan fields hide it.
 */
package lorbetec.example.com.supplos_q_track_client.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import lorbetec.example.com.supplos_q_track_client.R;
import lorbetec.example.com.supplos_q_track_client.ScreenTestBase;
import lorbetec.example.com.supplos_q_track_client.activities.AddTransactionActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InputViewsTest extends ScreenTestBase {
    private AddTransactionActivity activity;

    @Before
    public void open() {
        activity = openScreen(AddTransactionActivity.class);
    }

    @Test
    public void focusingAnEnabledDateInputOpensThePickerOnToday() throws Exception {
        DateInput dateInput = new DateInput(activity);
        ((ViewGroup) activity.findViewById(R.id.linear_layout_main)).addView(dateInput);
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(new Date()), dateInput.getText().toString());

        dateInput.requestFocus();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Only the day of the month is compared against the current calendar.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), picker.getDatePicker().getDayOfMonth());
    }

    @Test
    public void aScanAfterEnterReplacesThePreviousOne() {
        EditText operatorId = activity.findViewById(R.id.scan_input_add_transaction_operator_id);
        scan(operatorId, "OPR-1");
        scan(operatorId, "OPR-2");
        // trim() ignores whitespace around the value, so the check is only that OPR-1 no longer
        // appears.
        assertEquals("OPR-2", operatorId.getText().toString().trim());
    }

    @Test
    public void keyboardFieldsAskForTheKeyboardAndScanFieldsKeepItAway() {
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        activity.findViewById(R.id.keyboard_input_add_transaction_quantity).requestFocus();
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        activity.findViewById(R.id.scan_input_add_transaction_document_id).requestFocus();
        // Moving focus from a keyboard field to a scan field has to hide the keyboard that the
        // first field showed.
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
