/*
 * Gathers scanned documents for job orders and posts them to the server. Entering a job order id
 * fetches its pending schedule items and the machine list on a worker thread and shows the items
 * in a list. Tapping a row selects it and reveals the document field; scanning a document id there
 * stores the document and operator ids on that item and moves it from the list into a collected
 * set. postForm sends the whole set as one JSON array, again off the UI thread. The adapter list,
 * the selected position and the selected row view must change together;
 * resetPendingJobOrderScheduleItems clears all three at once.
 */
package lorbetec.example.com.supplos_q_track_client.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import lorbetec.example.com.supplos_q_track_client.R;
import lorbetec.example.com.supplos_q_track_client.adapters.PendingScheduleItemAdapter;
import lorbetec.example.com.supplos_q_track_client.exceptions.DocumentIdInvalidException;
import lorbetec.example.com.supplos_q_track_client.network.NetworkManager;
import lorbetec.example.com.supplos_q_track_client.objects.Document;
import lorbetec.example.com.supplos_q_track_client.objects.Machine;
import lorbetec.example.com.supplos_q_track_client.objects.ScheduleItem;
import lorbetec.example.com.supplos_q_track_client.views.ScanInput;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * Implements the HasForm contract. resetForm and postForm take a View parameter, and resetForm is
 * also called directly with null after a post whose items have all been sent.
 */
public class AddDocumentActivity extends FormActivity
        implements HasForm {

    private ScanInput scanInputAddDocumentOperatorId;
    private ScanInput scanInputAddDocumentJobOrderId;
    private ScanInput scanInputAddDocumentDocumentId;
    private TextView textViewAddDocumentDocumentCount;
    private TextView textViewAddDocumentJobOrderIdMessage;
    private LinearLayout linearLayoutAddDocumentDocumentId;
    private ListView listViewJobOrderPendingScheduleItems;

    private PendingScheduleItemAdapter listViewJobOrderPendingScheduleItemsAdapter;

    /**
     * Index into adapterScheduleItemList of the selected row, or AdapterView.INVALID_POSITION when
     * no row is selected. It is set on a row click and cleared when a row is deselected, removed
     * or the list is reset.
     */
    private int currentScheduleItemPosition;
    /**
     * Highlighted view of the selected row. The click listener compares it by identity to tell a
     * second tap on the same row, which deselects, from a tap on another row.
     */
    private View lastSelectedScheduleItemView;
    /**
     * Backing list of the adapter, holding items that still need a document. Rows are removed as
     * documents are assigned, and it is null until a lookup returns items.
     */
    private ArrayList<ScheduleItem> adapterScheduleItemList;
    /**
     * Items that have a document id and wait to be sent. Because this is a set, an item already
     * present, by ScheduleItem's equality, gets a conflict error instead of being added twice. A
     * new job order lookup leaves it untouched, so items from several job orders can be posted
     * together. Only resetForm or a successful post removes items.
     */
    private Set<ScheduleItem> scheduleItems;

    private NetworkManager networkManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_document);

        scanInputAddDocumentOperatorId = findViewById(R.id.scan_input_add_document_operator_id);
        scanInputAddDocumentJobOrderId = findViewById(R.id.scan_input_add_document_job_order_id);
        scanInputAddDocumentDocumentId = findViewById(R.id.scan_input_add_document_document_id);
        textViewAddDocumentDocumentCount = findViewById(R.id.text_view_add_document_document_count);
        textViewAddDocumentJobOrderIdMessage = findViewById(R.id.text_view_add_document_job_order_id_message);
        linearLayoutAddDocumentDocumentId = findViewById(R.id.linear_layout_add_document_document_id);
        listViewJobOrderPendingScheduleItems = findViewById(R.id.list_view_job_order_pending_schedule_items);
        // textViewSend and textViewReset are not declared here, so they are fields inherited from
        // FormActivity.
        textViewSend = findViewById(R.id.text_view_add_document_send);
        textViewReset = findViewById(R.id.text_view_add_document_reset);

        // A single NetworkManager from getInstance serves both the job order lookup and the post.
        networkManager = NetworkManager.getInstance();
        scheduleItems = new HashSet<>();

        // In the job order field, Enter starts the lookup of pending schedule items.
        scanInputAddDocumentJobOrderId.setOnKeyListener(new View.OnKeyListener() {
            // Set after Enter, so the next key press clears the field first. A new scan then
            // replaces the previous id instead of being appended to it.
            private boolean inputEnded;

           @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(inputEnded) {
                        scanInputAddDocumentJobOrderId.setText("");
                        inputEnded = false;
                    }

                    if(keyCode == KeyEvent.KEYCODE_ENTER) {
                        inputEnded = true;
                        // The field is disabled while the request runs, so the id read on the
                        // worker thread cannot change under it, and the reset button is toggled
                        // off until a result arrives.
                        scanInputAddDocumentJobOrderId.setEnabled(false);
                        textViewAddDocumentJobOrderIdMessage.setText(R.string.checking);
                        textViewAddDocumentJobOrderIdMessage.setVisibility(View.VISIBLE);
                        toggleResetButtonState(false);

                        // Both requests run off the UI thread. Their results are applied through
                        // runOnUiThread, because views may only be changed on the UI thread.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String jobOrderId = scanInputAddDocumentJobOrderId.getText().toString().trim();
                                    final ScheduleItem[] jobOrderPendingScheduleItems =
                                            networkManager.getJobOrderPendingScheduleItems(jobOrderId);

                                    // The machine list is fetched again on every lookup and passed
                                    // to the adapter together with the pending items.
                                    final Machine[] machines = networkManager.getMachines();

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            textViewAddDocumentJobOrderIdMessage.setVisibility(View.INVISIBLE);
                                            scanInputAddDocumentJobOrderId.setEnabled(true);
                                            toggleResetButtonState(true);

                                            // Any list and selection from an earlier job order are
                                            // cleared first, so documents cannot be matched against
                                            // stale rows or a stale selection.
                                            resetPendingJobOrderScheduleItems();
                                            // An empty result leaves the list cleared and shows an
                                            // error on the job order field instead.
                                            if(jobOrderPendingScheduleItems.length > 0) {
                                                // The items are copied into an ArrayList because
                                                // Arrays.asList gives a fixed-size list, and rows
                                                // are later removed from this one.
                                                adapterScheduleItemList = new ArrayList<>(
                                                        Arrays.asList(jobOrderPendingScheduleItems)
                                                );
                                                listViewJobOrderPendingScheduleItemsAdapter = new PendingScheduleItemAdapter(
                                                        getBaseContext(), adapterScheduleItemList, machines);
                                                listViewJobOrderPendingScheduleItems.setAdapter(
                                                        listViewJobOrderPendingScheduleItemsAdapter
                                                );
                                            } else {
                                                scanInputAddDocumentJobOrderId.setError(getString(R.string.no_pending_schedule_items));
                                            }
                                        }
                                    });
                                } catch(Exception e) {
                                    e.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            textViewAddDocumentJobOrderIdMessage.setVisibility(View.INVISIBLE);
                                            scanInputAddDocumentJobOrderId.setError(getString(R.string.unknown_error));
                                            scanInputAddDocumentJobOrderId.setEnabled(true);
                                            toggleResetButtonState(true);
                                        }
                                    });
                                }
                            }
                        });
                        thread.start();
                    }
                }
                // Returning false lets the key event continue to default handling, so typed
                // characters still reach the field.
                return false;
            }
        });

        // In the document field, Enter assigns the scanned id to the selected pending row.
        scanInputAddDocumentDocumentId.setOnKeyListener(new View.OnKeyListener() {
            private boolean inputEnded;

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(inputEnded) {
                        scanInputAddDocumentDocumentId.setText("");
                        inputEnded = false;
                    }

                    if(keyCode == KeyEvent.KEYCODE_ENTER) {
                        inputEnded = true;

                        // Nothing is assigned unless the document, job order and operator ids are
                        // all non-empty; validateForm marks each one that is missing.
                        if(validateForm()) {
                            try {
                                String documentId = scanInputAddDocumentDocumentId.getText().toString().trim();
                                String operatorId = scanInputAddDocumentOperatorId.getText().toString().trim();
                                // If isValidDocumentId returns false, nothing changes. An invalid
                                // id can also show up as DocumentIdInvalidException, which is
                                // caught below.
                                if(Document.isValidDocumentId(documentId)) {
                                    // Uses the stored selection, since the document field is only
                                    // visible while a row is selected.
                                    ScheduleItem item = adapterScheduleItemList.get(currentScheduleItemPosition);
                                    // The ids are stored on the item itself, which is what
                                    // postForm later puts into the JSON array.
                                    item.put("document_id", documentId);
                                    item.put("operator_id", operatorId);

                                    if(!scheduleItems.contains(item)) {
                                        scheduleItems.add(item);
                                        // Removing the row shifts the indexes of later rows, so
                                        // the stored position no longer points at a valid
                                        // selection and is cleared. So is the selected row view,
                                        // which the list reuses for the next item.
                                        adapterScheduleItemList.remove(currentScheduleItemPosition);
                                        currentScheduleItemPosition = AdapterView.INVALID_POSITION;
                                        lastSelectedScheduleItemView.setBackgroundColor(Color.TRANSPARENT);
                                        lastSelectedScheduleItemView = null;
                                        listViewJobOrderPendingScheduleItemsAdapter.notifyDataSetChanged();
                                        // The count label shows the set size; after documents are
                                        // assigned to three rows it reads 3.
                                        textViewAddDocumentDocumentCount.setText(String.valueOf(scheduleItems.size()));
                                        // Hiding the document field means another row must be
                                        // selected before the next document can be scanned.
                                        linearLayoutAddDocumentDocumentId.setVisibility(View.INVISIBLE);
                                    } else {
                                        scanInputAddDocumentDocumentId.setError(getString(R.string.document_id_conflict));
                                    }
                                }
                            } catch(DocumentIdInvalidException e) {
                                e.printStackTrace();
                                scanInputAddDocumentDocumentId.setError(getString(R.string.document_id_invalid));
                            } catch(Exception e) {
                                e.printStackTrace();
                                scanInputAddDocumentDocumentId.setError(getString(R.string.unknown_error));
                            }
                        }
                    }
                }
                return false;
            }
        });

        // A tap on a row toggles its selection, and at most one row is highlighted at a time.
        listViewJobOrderPendingScheduleItems.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view,
                                            int position, long id) {
                        // Tapping the selected row again deselects it and hides the document
                        // field.
                        if(lastSelectedScheduleItemView == view) {
                            lastSelectedScheduleItemView.setBackgroundColor(Color.TRANSPARENT);
                            linearLayoutAddDocumentDocumentId.setVisibility(View.INVISIBLE);
                            currentScheduleItemPosition = AdapterView.INVALID_POSITION;
                            lastSelectedScheduleItemView = null;
                        } else {
                            // Switching to another row removes the old highlight and any partly
                            // entered document id.
                            if(lastSelectedScheduleItemView != null) {
                                lastSelectedScheduleItemView.setBackgroundColor(Color.TRANSPARENT);
                                scanInputAddDocumentDocumentId.setText("");
                            }
                            view.setBackgroundColor(getResources().getColor(R.color.colorAlternate3));
                            linearLayoutAddDocumentDocumentId.setVisibility(View.VISIBLE);
                            // Focus moves to the document field, so the next scan goes straight
                            // into it.
                            scanInputAddDocumentDocumentId.requestFocus();
                            currentScheduleItemPosition = position;
                            lastSelectedScheduleItemView = view;
                        }
                    }
                }
        );
    }

    @Override
    public void resetForm(View view) {
        // Focus returns to the operator field, where the workflow starts.
        scanInputAddDocumentOperatorId.requestFocus();

        scanInputAddDocumentOperatorId.setText("");
        scanInputAddDocumentJobOrderId.setText("");
        scanInputAddDocumentDocumentId.setText("");
        // The document field is enabled again and its text and errors cleared along with the other
        // two fields.
        scanInputAddDocumentDocumentId.setEnabled(true);

        scanInputAddDocumentOperatorId.setError(null);
        scanInputAddDocumentJobOrderId.setError(null);
        scanInputAddDocumentDocumentId.setError(null);

        textViewAddDocumentJobOrderIdMessage.setVisibility(View.INVISIBLE);
        // Unlike a new job order lookup, a reset also drops collected items that have not been
        // sent.
        scheduleItems.clear();

        resetPendingJobOrderScheduleItems();

        // With the set now empty, the count label reads 0.
        textViewAddDocumentDocumentCount.setText(
                String.valueOf(scheduleItems.size())
        );
    }

    @Override
    public void postForm(View view) {
        // Kept for the Toasts inside the anonymous Runnables, where this refers to the Runnable
        // rather than the activity.
        final Activity activity = this;

        // With no collected items, the call does nothing.
        if(!scheduleItems.isEmpty()) {
            // This local array shadows the field of the same name. this.scheduleItems and
            // AddDocumentActivity.this.scheduleItems refer to the set.
            final JSONArray scheduleItems = new JSONArray();
            // A copy of what is being sent, taken before the request, so that on success exactly
            // these items are removed.
            final Set<ScheduleItem> sentItems = new HashSet<>(this.scheduleItems);

            try {
                for(ScheduleItem item : this.scheduleItems) {
                    scheduleItems.put(item);
                }

                // The send button is toggled off while the request runs; every outcome below
                // toggles it back on.
                toggleSendButtonState(false);
                Toast.makeText(this, getString(R.string.sending_data), Toast.LENGTH_LONG).show();

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int response = networkManager.postDocuments(scheduleItems);
                            // Only HTTP 200 counts as success. Any other code keeps every item and
                            // shows a generic error.
                            if(response == HttpURLConnection.HTTP_OK) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, getString(R.string.document_post_success), Toast.LENGTH_LONG).show();
                                        // Only the posted items are dropped. Items collected
                                        // while the post ran stay to be sent, and the form is
                                        // cleared only when none are left.
                                        AddDocumentActivity.this.scheduleItems.removeAll(sentItems);
                                        if(AddDocumentActivity.this.scheduleItems.isEmpty()) {
                                            resetForm(null);
                                        } else {
                                            textViewAddDocumentDocumentCount.setText(String.valueOf(AddDocumentActivity.this.scheduleItems.size()));
                                        }
                                        toggleSendButtonState(true);
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                                        toggleSendButtonState(true);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Re-enable sending so the user can retry after a failed request
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                                    toggleSendButtonState(true);
                                }
                            });
                        }
                    }
                });
                thread.start();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                toggleSendButtonState(true);
            }
        }
    }

    @Override
    public boolean validateForm() {
        // All three checks run even after one fails, so every empty field gets its error. The
        // operator check comes last, so its requestFocus wins: with an empty document id and an
        // empty operator id, focus ends on the operator field.
        boolean isFormValid = true;

        String documentId = scanInputAddDocumentDocumentId.getText().toString().trim();
        String jobOrderId = scanInputAddDocumentJobOrderId.getText().toString().trim();
        String operatorId = scanInputAddDocumentOperatorId.getText().toString().trim();

        if(documentId.length() == 0) {
            scanInputAddDocumentDocumentId.setError(getString(R.string.document_id_required));
            scanInputAddDocumentDocumentId.requestFocus();
            isFormValid = false;
        }
        if(jobOrderId.length() == 0) {
            scanInputAddDocumentJobOrderId.setError(getString(R.string.job_order_id_required));
            scanInputAddDocumentJobOrderId.requestFocus();
            isFormValid = false;
        }
        if(operatorId.length() == 0) {
            scanInputAddDocumentOperatorId.setError(getString(R.string.operator_id_required));
            scanInputAddDocumentOperatorId.requestFocus();
            isFormValid = false;
        }

        return isFormValid;
    }

    /**
     * Clears the pending list, its selection state and the document input together, because the
     * position and row view only make sense for the current adapter list. The collected
     * scheduleItems set is not changed.
     */
    private void resetPendingJobOrderScheduleItems() {
        currentScheduleItemPosition = AdapterView.INVALID_POSITION;
        adapterScheduleItemList = null;
        lastSelectedScheduleItemView = null;
        listViewJobOrderPendingScheduleItemsAdapter = null;
        // Detaching the adapter empties the visible list until the next lookup sets a new one.
        listViewJobOrderPendingScheduleItems.setAdapter(null);
        linearLayoutAddDocumentDocumentId.setVisibility(View.INVISIBLE);
        scanInputAddDocumentDocumentId.setText("");
    }
}
