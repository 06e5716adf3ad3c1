/*
 * Exercises the add-transaction screen against the network layer. Before each test, a schedule
 * item is posted that registers document OP300 under job order JO-1001 for operator OPR-7. The
 * screen is then opened, its inputs are looked up, and the setup waits for the remedy type spinner
 * to get an adapter. Tests fill the form through scan, the select helper and setText, press send
 * through the send helper, and read back what was posted by fetching the document through
 * NetworkManager. The last test calls Document.getLocationBalances directly, without the screen.
 */
package lorbetec.example.com.supplos_q_track_client.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import lorbetec.example.com.supplos_q_track_client.R;
import lorbetec.example.com.supplos_q_track_client.ScreenTestBase;
import lorbetec.example.com.supplos_q_track_client.fragments.ConfirmSendTransactionDialogFragment;
import lorbetec.example.com.supplos_q_track_client.network.NetworkManager;
import lorbetec.example.com.supplos_q_track_client.objects.Document;
import lorbetec.example.com.supplos_q_track_client.objects.LocationBalance;
import lorbetec.example.com.supplos_q_track_client.objects.ScheduleItem;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddTransactionActivityTest extends ScreenTestBase {
    private AddTransactionActivity activity;
    private EditText operatorId;
    private EditText documentId;
    private EditText quantity;
    private Spinner from;
    private Spinner to;
    private Spinner remedyType;
    private EditText remedyQuantity;

    @Before
    public void open() throws Exception {
        // OP300 has to be registered before any scan, because the tests treat every other document
        // id as unknown. The returned status is not checked, so a second call to open() posts the
        // same item again without failing.
        NetworkManager.getInstance().postScheduleItems(new JSONArray()
                .put(new ScheduleItem("OPR-7", "JO-1001", "OP300", 1, "TRN", 100)));
        activity = openScreen(AddTransactionActivity.class);
        operatorId = activity.findViewById(R.id.scan_input_add_transaction_operator_id);
        documentId = activity.findViewById(R.id.scan_input_add_transaction_document_id);
        quantity = activity.findViewById(R.id.keyboard_input_add_transaction_quantity);
        from = activity.findViewById(R.id.spinner_add_transaction_from);
        to = activity.findViewById(R.id.spinner_add_transaction_to);
        remedyType = activity.findViewById(R.id.spinner_add_transaction_remedy_type);
        remedyQuantity = activity.findViewById(R.id.keyboard_input_add_transaction_remedy_quantity);
        // Tests select remedy types right after setup, so they need the spinner's items to be in
        // place first.
        waitFor(() -> remedyType.getAdapter() != null);
    }

    /**
     * The wait on isEnabled comes before any return, so callers can assert on the part number,
     * locations and balances the scan brings in.
     */
    private void scanDocument(String id) throws InterruptedException {
        scan(documentId, id);
        waitFor(documentId::isEnabled);
    }

    /**
     * Matches are made by toString, so the helper works for adapters that hold objects as well as
     * strings. With duplicate labels the last match stays selected. With no match nothing is
     * selected and the wait's condition stays false.
     */
    private void select(Spinner spinner, String item) throws InterruptedException {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
            }
        }
        waitFor(() -> item.equals(spinner.getSelectedItem().toString()));
    }

    /**
     * A single waitFor pass lets the click's work settle. The fragment is found by the
     * confirmation dialog's title tag, so a null result means validation stopped the send before
     * any dialog was shown.
     */
    private ConfirmSendTransactionDialogFragment send() throws InterruptedException {
        activity.findViewById(R.id.text_view_add_transaction_send).performClick();
        waitFor(() -> true);
        return (ConfirmSendTransactionDialogFragment) activity.getFragmentManager()
                .findFragmentByTag(activity.getString(R.string.confirm_send_transaction_dialog_title));
    }

    @Test
    public void movesPartOfADocumentAfterConfirmation() throws Exception {
        scan(operatorId, "OPR-7");
        scanDocument("OP300");
        assertEquals("PN-4471", ((TextView) activity.findViewById(R.id.text_view_add_transaction_part_no)).getText().toString());
        assertEquals("Standard cycle time: 45", ((TextView) activity.findViewById(R.id.text_view_add_transaction_standard_cycle_time)).getText().toString());
        // Before a source is chosen, the from spinner offers four locations.
        assertEquals(4, from.getCount());
        select(from, "Cutting");
        // Choosing Cutting refills the to spinner with two destinations and preselects Machining.
        waitFor(() -> to.getCount() == 2 && "Machining".equals(to.getSelectedItem()));
        quantity.setText("60");
        select(activity.findViewById(R.id.spinner_add_transaction_defect_type), "Surface");
        select(activity.findViewById(R.id.spinner_add_transaction_defect_part), "Flange");
        select(remedyType, "AL");
        remedyQuantity.setText("5");
        ((EditText) activity.findViewById(R.id.keyboard_input_add_transaction_scrap)).setText("2");

        AlertDialog dialog = (AlertDialog) send().getDialog();
        // The confirmation text repeats the from, to, quantity and scrap values before anything is
        // posted.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("From: Cutting\nTo: Machining\nQuantity: 60\nScrap: 2"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getString(R.string.transaction_post_success).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject posted = NetworkManager.getInstance().getDocument("OP300").getJSONArray("transactions").getJSONObject(0);
        assertEquals("Machining", posted.getString("to_location"));
        assertEquals(60, posted.getInt("quantity"));
        // The defect names chosen by label ("Surface", "Flange") are posted as their ids, 2 and 2.
        assertEquals(2, posted.getInt("defect_type_id"));
        assertEquals(2, posted.getInt("defect_part_id"));
        assertEquals("AL", posted.getString("remedy_type"));
        assertEquals(5, posted.getInt("remedy_quantity"));
        assertEquals(2, posted.getInt("scrap"));
        // After a successful post the document field is cleared and the send button becomes
        // enabled again.
        assertEquals("", documentId.getText().toString());
        waitFor(activity.findViewById(R.id.text_view_add_transaction_send)::isEnabled);

        // Scanned again, the document offers only the location holding its balance.
        scanDocument("OP300");
        // After the move, OP300 holds all 60 at Machining, so the from spinner has one entry and
        // the quantity is prefilled with that balance.
        waitFor(() -> from.getCount() == 1 && "60".equals(quantity.getText().toString()));
        assertEquals("Machining", from.getSelectedItem());
        ((TabLayout) activity.findViewById(R.id.tab_layout_tabs)).getTabAt(1).select();
        // Selecting the second tab hides the main form in favour of the balances list.
        assertEquals(View.GONE, activity.findViewById(R.id.linear_layout_main).getVisibility());
        ListView balances = activity.findViewById(R.id.list_view_document_location_balances);
        assertEquals("Machining", ((LocationBalance) balances.getAdapter().getItem(0)).getLocation());
    }

    @Test
    public void unknownDocumentIsNotFound() throws Exception {
        scanDocument("OP999");
        // The not-found message is set as the field's error, not shown as a toast.
        assertEquals(activity.getString(R.string.document_id_not_found), documentId.getError());
    }

    @Test
    public void emptyFieldsAreReportedAndNothingIsConfirmed() throws Exception {
        // An empty form yields three required-field errors. Remedy quantity gets none, because it
        // stays disabled until a remedy type is chosen.
        assertNull(send());
        assertEquals(activity.getString(R.string.operator_id_required), operatorId.getError());
        assertEquals(activity.getString(R.string.document_id_required), documentId.getError());
        assertEquals(activity.getString(R.string.quantity_required), quantity.getError());
        assertNull(remedyQuantity.getError());

        // An id that was typed but not looked up has no document to send.
        scan(operatorId, "OPR-7");
        // setText skips the lookup a scan would start, so send reports not-found even though OP300
        // exists.
        documentId.setText("OP300");
        quantity.setText("5");
        ((EditText) activity.findViewById(R.id.keyboard_input_add_transaction_actual_cycle_time)).setText("45");
        assertNull(send());
        assertEquals(activity.getString(R.string.document_id_not_found), documentId.getError());
    }

    @Test
    public void listsThatFailedToLoadLeaveResetAndSendWorking() throws Exception {
        // The test base's server is stopped before a second screen opens, so its list requests
        // fail. The test still expects the remedy spinner to get an adapter, and reset and send to
        // run without throwing and without a dialog.
        server.stop();
        activity = openScreen(AddTransactionActivity.class);
        waitFor(() -> ((Spinner) activity.findViewById(R.id.spinner_add_transaction_remedy_type)).getAdapter() != null);
        activity.findViewById(R.id.text_view_add_transaction_reset).performClick();
        assertNull(send());
    }

    @Test
    public void remedyQuantityIsRequiredOnlyWithARemedy() throws Exception {
        // Remedy quantity starts disabled and is enabled by choosing a remedy type such as GH.
        assertFalse(remedyQuantity.isEnabled());
        select(remedyType, "GH");
        assertTrue(remedyQuantity.isEnabled());
        scan(operatorId, "OPR-7");
        scanDocument("OP300");
        assertNull(send());
        assertEquals(activity.getString(R.string.remedy_quantity_required), remedyQuantity.getError());

        remedyQuantity.setText("3");
        ConfirmSendTransactionDialogFragment confirm = send();
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !confirm.isAdded());
        assertEquals(0, NetworkManager.getInstance().getDocument("OP300").getJSONArray("transactions").length());

        // Set back to None, the remedy is not posted, though its quantity keeps its text.
        select(remedyType, "None");
        ((AlertDialog) send().getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getString(R.string.transaction_post_success).equals(ShadowToast.getTextOfLatestToast()));
        // With the type back on None, the post omits remedy_type, even though the quantity field
        // still reads 3.
        assertFalse(NetworkManager.getInstance().getDocument("OP300").getJSONArray("transactions").getJSONObject(0).has("remedy_type"));
    }

    @Test
    public void savedDefaultLocationsAreSelectedWheneverTheSpinnersFill() throws Exception {
        Button bookmarkFrom = activity.findViewById(R.id.button_bookmark_default_from);
        Button bookmarkTo = activity.findViewById(R.id.button_bookmark_default_to);
        select(from, "Machining");
        waitFor(() -> "Finishing".equals(to.getSelectedItem()));
        bookmarkFrom.performClick();
        assertEquals(activity.getString(R.string.default_from_location_save_successful), ShadowToast.getTextOfLatestToast());
        // Saving the current from location disables its bookmark button. Choosing a different to
        // location leaves the to bookmark enabled.
        assertFalse(bookmarkFrom.isEnabled());
        select(to, "Quarantine");
        assertTrue(bookmarkTo.isEnabled());
        bookmarkTo.performClick();
        assertEquals(activity.getString(R.string.default_to_location_save_successful), ShadowToast.getTextOfLatestToast());
        activity.commitDefaultTo(bookmarkTo);
        // Calling commitDefaultTo directly a second time is expected to show the unknown_error
        // toast.
        assertEquals(activity.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());

        // Reopening the screen reapplies the saved defaults, Machining and Quarantine, once the
        // spinners fill.
        open();
        waitFor(() -> "Machining".equals(from.getSelectedItem()) && "Quarantine".equals(to.getSelectedItem()));
        select(from, "Finishing");
        // Choosing Finishing gives a destination list that starts with Warehouse, yet the saved
        // Quarantine is still selected.
        waitFor(() -> to.getItemAtPosition(0).equals("Warehouse") && "Quarantine".equals(to.getSelectedItem()));
        // resetForm restores the saved from default rather than the first item.
        activity.resetForm(null);
        waitFor(() -> "Machining".equals(from.getSelectedItem()));
    }

    @Test
    public void balancesFollowTheTransactionsInOrder() throws Exception {
        JSONArray transactions = new JSONArray()
                .put(new JSONObject().put("from_location", "A").put("to_location", "B").put("quantity", 10))
                .put(new JSONObject().put("from_location", "B").put("to_location", "C").put("quantity", 4))
                .put(new JSONObject().put("from_location", "C").put("to_location", "B").put("quantity", 4));
        // Traced in order, B receives 10, sends 4 to C and gets 4 back, ending at 10. C ends at 0,
        // and only B is expected as a key.
        TreeMap<String, LocationBalance> balances = new Document(new JSONObject().put("transactions", transactions)).getLocationBalances();
        assertEquals("[B]", balances.keySet().toString());
        assertEquals(10, balances.get("B").getBalance());
    }
}
