/*
 * Drives AddDocumentActivity against StubServer. A test scans an operator and a job order, pairs
 * pending schedule items with scanned document ids by tapping rows, sends the pairs, and then
 * checks through NetworkManager what the server stored. ScreenTestBase gives each test a fresh
 * screen and server. The asserted values, such as three pending items for JO-1001 and none for
 * JO-1002, are the ones the server returns.
 */
package lorbetec.example.com.supplos_q_track_client.activities;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import lorbetec.example.com.supplos_q_track_client.R;
import lorbetec.example.com.supplos_q_track_client.ScreenTestBase;
import lorbetec.example.com.supplos_q_track_client.network.NetworkManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AddDocumentActivityTest extends ScreenTestBase {
    private AddDocumentActivity activity;
    private EditText operatorId;
    private EditText jobOrderId;
    private EditText documentId;
    private ListView pendingItems;
    private TextView count;

    @Before
    public void open() {
        // openScreen registers the screen, so ScreenTestBase destroys it after the test.
        activity = openScreen(AddDocumentActivity.class);
        operatorId = activity.findViewById(R.id.scan_input_add_document_operator_id);
        jobOrderId = activity.findViewById(R.id.scan_input_add_document_job_order_id);
        documentId = activity.findViewById(R.id.scan_input_add_document_document_id);
        pendingItems = activity.findViewById(R.id.list_view_job_order_pending_schedule_items);
        count = activity.findViewById(R.id.text_view_add_document_document_count);
    }

    private void scanJobOrder(String id) throws InterruptedException {
        scan(jobOrderId, id);
        // Returns only once the field is enabled again and every background request has settled,
        // so the list or error for this job order is in place.
        waitFor(jobOrderId::isEnabled);
    }

    private View tapRow(int position) throws InterruptedException {
        // getChildAt only sees rows the ListView has laid out, so this waits until the row at
        // position exists.
        waitFor(() -> pendingItems.getChildCount() > position);
        View row = pendingItems.getChildAt(position);
        // The position is also passed as the id. The returned row lets callers check its text or
        // background.
        pendingItems.performItemClick(row, position, position);
        return row;
    }

    @Test
    public void pairsPendingItemsWithDocumentsAndSendsThem() throws Exception {
        scan(operatorId, "OPR-7");
        scanJobOrder("JO-1001");
        // JO-1001 has three pending items.
        assertEquals(3, pendingItems.getAdapter().getCount());
        View row = tapRow(0);
        assertEquals("Lathe 1", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // Pairs the selected item with OP200. The paired item leaves the list, so the next item
        // moves to row 0 and is tapped next.
        scan(documentId, "OP200");
        tapRow(0);
        scan(documentId, "OP201");
        assertEquals("2", count.getText().toString());
        // Three items minus the two paired ones leaves one row.
        assertEquals(1, pendingItems.getAdapter().getCount());

        activity.findViewById(R.id.text_view_add_document_send).performClick();
        // The success toast also means the post has finished.
        waitFor(() -> activity.getString(R.string.document_post_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", count.getText().toString());
        // The server now lists one pending item for JO-1001. Each sent document carries the
        // scanned operator and its item's quantity, which is 100 for OP201.
        assertEquals(1, NetworkManager.getInstance().getJobOrderPendingScheduleItems("JO-1001").length);
        assertEquals("OPR-7", NetworkManager.getInstance().getDocument("OP200").getString("operator_id"));
        assertEquals(100, NetworkManager.getInstance().getDocument("OP201").getInt("quantity"));
    }

    @Test
    public void tappingARowSelectsItAndTappingAgainDeselects() throws Exception {
        scanJobOrder("JO-1001");
        View row = tapRow(0);
        // A selected row's background is colorAlternate3, and the document id field appears.
        assertEquals(activity.getResources().getColor(R.color.colorAlternate3), ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_layout_add_document_document_id).getVisibility());
        tapRow(0);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.linear_layout_add_document_document_id).getVisibility());
    }

    @Test
    public void jobOrderWithNoPendingItemsClearsTheList() throws Exception {
        scanJobOrder("JO-1001");
        scanJobOrder("JO-1002");
        assertEquals(activity.getString(R.string.no_pending_schedule_items), jobOrderId.getError());
        // A job order without pending items sets the error and removes the previous job order's
        // adapter instead of keeping its rows.
        assertNull(pendingItems.getAdapter());
    }

    @Test
    public void newListDropsTheOldSelection() throws Exception {
        scan(operatorId, "OPR-7");
        scanJobOrder("JO-1001");
        tapRow(0);
        // Reloading the same job order replaces the list and hides the document id field, so the
        // next scan pairs nothing.
        scanJobOrder("JO-1001");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.linear_layout_add_document_document_id).getVisibility());
        scan(documentId, "OP200");
        assertEquals("0", count.getText().toString());
    }

    @Test
    public void itemsPairedWhileSendingStayToBeSent() throws Exception {
        scan(operatorId, "OPR-7");
        scanJobOrder("JO-1001");
        tapRow(0);
        scan(documentId, "OP200");
        tapRow(0);
        // The post starts, and OP201 is paired before the answer arrives.
        activity.findViewById(R.id.text_view_add_document_send).performClick();
        scan(documentId, "OP201");
        waitFor(() -> activity.getString(R.string.document_post_success).equals(ShadowToast.getTextOfLatestToast()));
        // Only the pairs that were sent are cleared. OP201 stays to be sent, and a second send
        // registers it.
        assertEquals("1", count.getText().toString());
        activity.findViewById(R.id.text_view_add_document_send).performClick();
        waitFor(() -> "0".equals(count.getText().toString()));
        assertTrue(NetworkManager.getInstance().documentIdIsRegistered("OP201"));
    }

    @Test
    public void documentIdMustBeValidAndNew() throws Exception {
        scan(operatorId, "OPR-7");
        scanJobOrder("JO-1001");
        tapRow(0);
        // X200 is not OP followed by digits.
        scan(documentId, "X200");
        assertEquals(activity.getString(R.string.document_id_invalid), documentId.getError());
        scan(documentId, "OP200");
        tapRow(0);
        // Scanning OP200 again for another item is refused as already used. Only the first pairing
        // counts, which leaves two rows.
        scan(documentId, "OP200");
        assertEquals(activity.getString(R.string.document_id_conflict), documentId.getError());
        assertEquals("1", count.getText().toString());
        assertEquals(2, pendingItems.getAdapter().getCount());
    }

    @Test
    public void emptyOperatorIdPairsNothing() throws Exception {
        scanJobOrder("JO-1001");
        tapRow(0);
        scan(documentId, "OP200");
        // Without an operator id, the scan flags the operator field and pairs nothing.
        assertNotNull(operatorId.getError());
        assertEquals("0", count.getText().toString());
    }
}
