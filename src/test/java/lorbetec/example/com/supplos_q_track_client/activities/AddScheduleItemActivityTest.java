/*
 * Drives AddScheduleItemActivity against StubServer. Once the machine and process spinners have
 * loaded, each test scans an operator and a job order and adds items by scanning a document id and
 * confirming a quantity. It then checks the count, field errors, toasts and what the server
 * stored. bind is separate from open so that one test can rebind to a second screen opened after
 * the server stops.
 */
package lorbetec.example.com.supplos_q_track_client.activities;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import lorbetec.example.com.supplos_q_track_client.R;
import lorbetec.example.com.supplos_q_track_client.ScreenTestBase;
import lorbetec.example.com.supplos_q_track_client.network.NetworkManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AddScheduleItemActivityTest extends ScreenTestBase {
    private AddScheduleItemActivity activity;
    private EditText operatorId;
    private EditText jobOrderId;
    private EditText documentId;
    private EditText quantity;
    private TextView count;

    @Before
    public void open() throws Exception {
        bind(openScreen(AddScheduleItemActivity.class));
        Spinner machines = activity.findViewById(R.id.spinner_add_schedule_item_machines);
        Spinner processes = activity.findViewById(R.id.spinner_add_schedule_item_processes);
        // The spinners are filled from the server in the background and have no adapter until
        // those requests finish, so selecting earlier would have nothing to select.
        waitFor(() -> machines.getAdapter() != null && processes.getAdapter() != null);
        // Selects the second entry of each spinner before every test.
        machines.setSelection(1);
        processes.setSelection(1);
    }

    private void bind(AddScheduleItemActivity screen) {
        activity = screen;
        operatorId = activity.findViewById(R.id.scan_input_add_schedule_item_operator_id);
        jobOrderId = activity.findViewById(R.id.scan_input_add_schedule_item_job_order_id);
        documentId = activity.findViewById(R.id.scan_input_add_schedule_item_document_id);
        quantity = activity.findViewById(R.id.keyboard_input_add_schedule_item_quantity);
        count = activity.findViewById(R.id.text_view_add_schedule_item_document_count);
    }

    private void scanJobOrder(String id) throws InterruptedException {
        scan(jobOrderId, id);
        // Returns once the field is enabled and all background requests have settled.
        waitFor(jobOrderId::isEnabled);
    }

    private void addItem(String document, String itemQuantity) {
        scan(documentId, document);
        // The quantity is typed directly rather than scanned, and the Done action is what adds the
        // item.
        quantity.setText(itemQuantity);
        quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void collectsItemsAndSendsThemAsOneSet() throws Exception {
        scan(operatorId, "OPR-7");
        scanJobOrder("JO-1001");
        assertNull(jobOrderId.getError());
        // A valid job order moves focus to the document id field.
        assertTrue(documentId.isFocused());

        addItem("OP100", "12");
        addItem("OP101", "30");
        assertEquals("2", count.getText().toString());
        // Each added item clears the document id field for the next scan.
        assertEquals("", documentId.getText().toString());

        activity.findViewById(R.id.text_view_add_schedule_item_send).performClick();
        waitFor(() -> activity.getString(R.string.document_post_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", count.getText().toString());
        assertEquals("OPR-7", NetworkManager.getInstance().getDocument("OP100").getString("operator_id"));
        // The stored documents carry the operator, the part number PN-4471 and each item's own
        // quantity.
        assertEquals("PN-4471", NetworkManager.getInstance().getDocument("OP100").getString("part_no"));
        assertEquals(30, NetworkManager.getInstance().getDocument("OP101").getInt("quantity"));
    }

    @Test
    public void itemsAddedWhileSendingStayToBeSent() throws Exception {
        scan(operatorId, "OPR-7");
        scanJobOrder("JO-1001");
        addItem("OP100", "12");
        // The post starts, and a second item is added before the answer arrives. After success
        // only the sent item is cleared, which leaves a count of 1.
        activity.findViewById(R.id.text_view_add_schedule_item_send).performClick();
        addItem("OP101", "30");
        waitFor(() -> activity.getString(R.string.document_post_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", count.getText().toString());
        activity.findViewById(R.id.text_view_add_schedule_item_send).performClick();
        waitFor(() -> "0".equals(count.getText().toString()));
        assertTrue(NetworkManager.getInstance().documentIdIsRegistered("OP101"));
    }

    @Test
    public void unknownOrCancelledJobOrderIsRefused() throws Exception {
        // JO-9999 and JO-1003 get the same error, checked in turn on one screen.
        for (String id : new String[] {"JO-9999", "JO-1003"}) {
            scanJobOrder(id);
            assertEquals(activity.getString(R.string.job_order_missing_or_cancelled), jobOrderId.getError());
        }
    }

    @Test
    public void documentIdMustBeValidAndNew() throws Exception {
        scan(operatorId, "OPR-7");
        scanJobOrder("JO-1001");
        scan(documentId, "X100");
        assertEquals(activity.getString(R.string.document_id_invalid), documentId.getError());

        addItem("OP100", "12");
        // Rescanning OP100 is refused, and the quantity entered after it adds nothing, so the
        // count stays 1.
        scan(documentId, "OP100");
        assertEquals(activity.getString(R.string.document_id_conflict), documentId.getError());
        quantity.setText("5");
        quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("1", count.getText().toString());
    }

    @Test
    public void emptyFieldsAddNothing() {
        // Pressing Done with every field empty flags all four fields at once. The assertions
        // follow directly, with no waitFor.
        quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getString(R.string.quantity_required), quantity.getError());
        assertEquals(activity.getString(R.string.document_id_required), documentId.getError());
        assertEquals(activity.getString(R.string.job_order_id_required), jobOrderId.getError());
        assertEquals(activity.getString(R.string.operator_id_required), operatorId.getError());
        assertEquals("0", count.getText().toString());
    }

    @Test
    public void listsThatFailedToLoadAddNothing() throws Exception {
        // With the server stopped, the second screen's spinner requests fail, and waitFor lets
        // them finish before the fields are filled.
        server.stop();
        bind(openScreen(AddScheduleItemActivity.class));
        waitFor(() -> true);
        // setText is used rather than scan, so no Enter is sent and no job order lookup starts.
        operatorId.setText("OPR-7");
        jobOrderId.setText("JO-1001");
        addItem("OP100", "12");
        // Without loaded lists the item is not added.
        assertEquals("0", count.getText().toString());
    }

    @Test
    public void refusedPostKeepsTheItems() throws Exception {
        scan(operatorId, "OPR-7");
        // The job order is scanned without waiting for its check, and the item is still added, as
        // the count of 1 below shows.
        scan(jobOrderId, "JO-9999");
        addItem("OP100", "12");

        activity.findViewById(R.id.text_view_add_schedule_item_send).performClick();
        waitFor(() -> activity.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal shows the unknown_error toast, the item stays listed and OP100 stays
        // unregistered on the server.
        assertEquals("1", count.getText().toString());
        assertFalse(NetworkManager.getInstance().documentIdIsRegistered("OP100"));
    }
}
