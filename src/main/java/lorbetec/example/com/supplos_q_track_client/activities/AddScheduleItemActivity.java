/*
 * Collects schedule items (operator, job order, document, machine, process, quantity) from scanner
 * and keyboard inputs and sends them to the server as one JSON batch. onCreate loads the machine
 * and process lists on background threads and wires three listeners: the job order scan is checked
 * against the server, the document scan is checked against the local set, and the quantity DONE
 * action validates the form and adds an item. postForm sends a snapshot of the set and removes
 * only the sent items on success, and resetForm clears everything. Network calls run on worker
 * threads, and every view change goes back through runOnUiThread.
 */
package lorbetec.example.com.supplos_q_track_client.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import lorbetec.example.com.supplos_q_track_client.R;
import lorbetec.example.com.supplos_q_track_client.exceptions.DocumentIdInvalidException;
import lorbetec.example.com.supplos_q_track_client.network.NetworkManager;
import lorbetec.example.com.supplos_q_track_client.objects.Machine;
import lorbetec.example.com.supplos_q_track_client.objects.Process;
import lorbetec.example.com.supplos_q_track_client.objects.ScheduleItem;
import lorbetec.example.com.supplos_q_track_client.views.KeyboardInput;
import lorbetec.example.com.supplos_q_track_client.views.ScanInput;

import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;

public class AddScheduleItemActivity extends FormActivity implements HasForm {
    // Views
    private ScanInput scanInputAddScheduleItemOperatorId;
    private ScanInput scanInputAddScheduleItemJobOrderId;
    /**
     * Shows the checking text while the job order lookup runs and is hidden again when the lookup
     * ends or the form is reset.
     */
    private TextView textViewAddScheduleItemJobOrderIdMessage;
    private ScanInput scanInputAddScheduleItemDocumentId;
    private Spinner spinnerAddScheduleItemMachines;
    private Spinner spinnerAddScheduleItemProcesses;
    private KeyboardInput keyboardInputAddScheduleItemQuantity;
    /**
     * Always set to the current size of the item set after an add, a reset or a partial post.
     */
    private TextView textViewAddScheduleItemDocumentCount;

    // Data
    private Machine[] machines;
    /**
     * Both arrays are written by worker threads in onCreate and are only read inside the UI
     * runnables that build the spinner adapters; each stays null if its fetch throws.
     */
    private Process[] processes;
    /**
     * Duplicate detection relies on ScheduleItem's equals and hashCode. The set is cleared by
     * resetForm, which also runs after a successful post that leaves no item unsent. Its size is
     * shown in the document count view.
     */
    private Set<ScheduleItem> scheduleItems;

    // Network
    private NetworkManager networkManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_schedule_item);

        // Initialize view components
        scanInputAddScheduleItemOperatorId = findViewById(R.id.scan_input_add_schedule_item_operator_id);
        scanInputAddScheduleItemJobOrderId = findViewById(R.id.scan_input_add_schedule_item_job_order_id);
        textViewAddScheduleItemJobOrderIdMessage = findViewById(R.id.text_view_add_schedule_item_job_order_id_message);
        scanInputAddScheduleItemDocumentId = findViewById(R.id.scan_input_add_schedule_item_document_id);
        spinnerAddScheduleItemMachines = findViewById(R.id.spinner_add_schedule_item_machines);
        spinnerAddScheduleItemProcesses = findViewById(R.id.spinner_add_schedule_item_processes);
        keyboardInputAddScheduleItemQuantity = findViewById(R.id.keyboard_input_add_schedule_item_quantity);
        textViewAddScheduleItemDocumentCount = findViewById(R.id.text_view_add_schedule_item_document_count);
        // These two fields belong to FormActivity, and its toggle methods use them directly, so
        // they must be assigned here before any listener or post can toggle a button.
        textViewSend = findViewById(R.id.text_view_add_schedule_item_send);
        textViewReset = findViewById(R.id.text_view_add_schedule_item_reset);

        // Network manager instance
        networkManager = NetworkManager.getInstance();

        // Initialize data set
        scheduleItems = new HashSet<>();

        // Retrieve machines from server.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Machines and processes load on separate threads, so either spinner can fill
                // first, and one list can fail while the other loads.
                try {
                    // Retrieve machines from server.
                    machines = networkManager.getMachines();

                    // Update UI.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // ArrayAdapter shows each item's toString() as its row text, and
                            // getSelectedItem() later returns the Machine object itself.
                            ArrayAdapter<Machine> machinesAdapter = new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_spinner_item, machines);
                            machinesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinnerAddScheduleItemMachines.setAdapter(machinesAdapter);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // The spinner stays empty, so the failure is shown.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();

        // Retrieve processes from server.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Retrieve processes from server.
                    processes = networkManager.getProcesses();

                    // Update UI.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ArrayAdapter<Process> processesAdapter = new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_spinner_item, processes);
                            processesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinnerAddScheduleItemProcesses.setAdapter(processesAdapter);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // The spinner stays empty, so the failure is shown.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();

        // Scanned job order id submitted.
        scanInputAddScheduleItemJobOrderId.setOnKeyListener(new View.OnKeyListener() {
            private boolean inputEnded;

            @Override
            public boolean onKey(View v, final int keyCode, KeyEvent event) {
                // Only key-down events are handled, so one press runs the logic once and not again
                // on key-up.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Allow re-entrance after a new scan.
                    if (inputEnded) {
                        // After ENTER the field keeps the scanned text until the next key arrives;
                        // that key clears it first, so a scan of JO2 after JO1 leaves JO2 and not
                        // JO1JO2.
                        scanInputAddScheduleItemJobOrderId.setText("");
                        inputEnded = false;
                    }

                    // ENTER has been pressed.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        inputEnded = true;

                        // Temporarily disable the job order input to prevent over-submission.
                        scanInputAddScheduleItemJobOrderId.setEnabled(false);

                        // Display validation message and disable reset button.
                        textViewAddScheduleItemJobOrderIdMessage.setText(R.string.checking);
                        textViewAddScheduleItemJobOrderIdMessage.setVisibility(View.VISIBLE);
                        // Reset stays disabled while the lookup runs, so the form cannot be
                        // cleared under a pending check.
                        toggleResetButtonState(false);

                        // Check for the Job Order Id existence on the server.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The id is read on the worker thread when it starts, after
                                    // the input has already been disabled.
                                    final String jobOrderId = scanInputAddScheduleItemJobOrderId.getText().toString().trim();
                                    // This blocking server call stays off the UI thread. Its
                                    // result decides only which view gets focus or which error is
                                    // shown.
                                    final boolean jobOrderExistsAndActive = networkManager.jobOrderExistsAndActive(jobOrderId);

                                    // Restore UI and move on, or display error if job order is missing or cancelled.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The message, reset button and input are restored in
                                            // both outcomes, before the branch.
                                            textViewAddScheduleItemJobOrderIdMessage.setVisibility(View.INVISIBLE);
                                            toggleResetButtonState(true);
                                            scanInputAddScheduleItemJobOrderId.setEnabled(true);

                                            if (jobOrderExistsAndActive) {
                                                scanInputAddScheduleItemDocumentId.requestFocus();
                                            } else {
                                                // On a failed check focus stays on the job order
                                                // input, so the user can scan again.
                                                scanInputAddScheduleItemJobOrderId.setError(getString(R.string.job_order_missing_or_cancelled));
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A thrown lookup restores the same views as the
                                            // normal path but shows the generic error.
                                            textViewAddScheduleItemJobOrderIdMessage.setVisibility(View.INVISIBLE);
                                            scanInputAddScheduleItemJobOrderId.setError(getString(R.string.unknown_error));
                                            scanInputAddScheduleItemJobOrderId.setEnabled(true);
                                            toggleResetButtonState(true);
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }

                // Returning false lets the view handle the key as well, so scanned characters and
                // ENTER still reach the text field.
                return false;
            }
        });

        // Scanned document id submitted.
        scanInputAddScheduleItemDocumentId.setOnKeyListener(new View.OnKeyListener() {
            private boolean inputEnded;

            @Override
            public boolean onKey(View v, final int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Allow re-entrance after a new scan.
                    if (inputEnded) {
                        scanInputAddScheduleItemDocumentId.setText("");
                        inputEnded = false;
                    }

                    // ENTER has been pressed.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        inputEnded = true;
                        // The input and reset button are disabled here and re-enabled further down
                        // in the same synchronous call, so they never stay disabled between
                        // events.
                        scanInputAddScheduleItemDocumentId.setEnabled(false);
                        toggleResetButtonState(false);

                        // The probe item carries only the scanned document id, with empty or zero
                        // values in every other field. Whether it matches an item in the set
                        // therefore depends on how ScheduleItem compares items.
                        try {
                            // Create schedule item to help perform hashCode and equals comparisons.
                            ScheduleItem checkItem = new ScheduleItem("", "" , scanInputAddScheduleItemDocumentId.getText().toString().trim(), 0, "", 0);

                            // Restore UI.
                            toggleResetButtonState(true);
                            scanInputAddScheduleItemDocumentId.setEnabled(true);

                            // Check for document id conflict in current set.
                            if (!scheduleItems.contains(checkItem)) {
                                // A new id moves focus to the machine spinner, the next field to
                                // fill in.
                                spinnerAddScheduleItemMachines.requestFocus();
                            } else {
                                scanInputAddScheduleItemDocumentId.setError(getString(R.string.document_id_conflict));
                            }
                        } catch (DocumentIdInvalidException e) {
                            e.printStackTrace();
                            // The ScheduleItem constructor reports a rejected document id with
                            // DocumentIdInvalidException, and that becomes the invalid-id error on
                            // the document input.
                            scanInputAddScheduleItemDocumentId.setError(getString(R.string.document_id_invalid));
                            scanInputAddScheduleItemDocumentId.setEnabled(true);
                            toggleResetButtonState(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            scanInputAddScheduleItemDocumentId.setError(getString(R.string.unknown_error));
                            scanInputAddScheduleItemDocumentId.setEnabled(true);
                            toggleResetButtonState(true);
                        }
                    }
                }

                return false;
            }
        });

        // DONE on the quantity input is the step that turns the current form values into a
        // schedule item.
        keyboardInputAddScheduleItemQuantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // On failure validateForm has already set the errors and focus, so nothing
                    // else happens here.
                    if (validateForm()) {
                        // Retrieve form data for Schedule Item creation.
                        String operatorId = scanInputAddScheduleItemOperatorId.getText().toString().trim();
                        String jobOrderId = scanInputAddScheduleItemJobOrderId.getText().toString().trim();
                        String documentId = scanInputAddScheduleItemDocumentId.getText().toString().trim();
                        // Both casts are safe from null because validateForm fails when either
                        // spinner has no selection.
                        int machineId = ((Machine) spinnerAddScheduleItemMachines.getSelectedItem()).getId();
                        String processCode = ((Process) spinnerAddScheduleItemProcesses.getSelectedItem()).getCode();
                        String quantityString = keyboardInputAddScheduleItemQuantity.getText().toString().trim();

                        // Integer.parseInt may throw here. A value such as 12a, or 99999999999,
                        // which is beyond the int range, fails and is caught by the generic
                        // handler below.
                        try {
                            // Try to construct the Schedule Item.
                            ScheduleItem scheduleItem = new ScheduleItem(operatorId, jobOrderId, documentId, machineId, processCode, Integer.parseInt(quantityString));

                            // Checking Schedule Item conflict in current set.
                            if (!scheduleItems.contains(scheduleItem)) {
                                // The count view updates only when the item is really added, and a
                                // duplicate leaves the set unchanged.
                                scheduleItems.add(scheduleItem);
                                textViewAddScheduleItemDocumentCount.setText(String.valueOf(scheduleItems.size()));

                                // Reset only fields that are not category attributes.
                                scanInputAddScheduleItemDocumentId.setText("");
                                // Operator, job order, machine and process stay filled, so the
                                // next document needs only a new id and quantity.
                                keyboardInputAddScheduleItemQuantity.setText("");
                            } else {
                                // A duplicate keeps its document id and quantity in the fields so
                                // the user can correct them.
                                scanInputAddScheduleItemDocumentId.setError(getString(R.string.document_id_conflict));
                            }

                            // Request focus on document id input field.
                            scanInputAddScheduleItemDocumentId.requestFocus();
                        } catch (DocumentIdInvalidException e) {
                            e.printStackTrace();
                            scanInputAddScheduleItemDocumentId.setError(getString(R.string.document_id_invalid));
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Parse failures of the quantity land here, so the error is shown on
                            // the quantity input.
                            keyboardInputAddScheduleItemQuantity.setError(getString(R.string.unknown_error));
                        }
                    }
                }

                // Returning true marks every editor action as handled, not only DONE.
                return true;
            }
        });
    }

    @Override
    public void resetForm(View v) {
        // UI state.
        scanInputAddScheduleItemOperatorId.requestFocus();

        // Reset all form fields.
        scanInputAddScheduleItemOperatorId.setText("");
        // The parameter is unused, which lets postForm call this method with null.
        scanInputAddScheduleItemJobOrderId.setText("");
        scanInputAddScheduleItemDocumentId.setText("");
        // The document input is enabled again in case it was left disabled.
        scanInputAddScheduleItemDocumentId.setEnabled(true);
        keyboardInputAddScheduleItemQuantity.setText("");

        // Reset errors.
        scanInputAddScheduleItemOperatorId.setError(null);
        scanInputAddScheduleItemJobOrderId.setError(null);
        scanInputAddScheduleItemDocumentId.setError(null);
        keyboardInputAddScheduleItemQuantity.setError(null);
        // Hides the checking message even if a job order lookup is still running.
        textViewAddScheduleItemJobOrderIdMessage.setVisibility(View.INVISIBLE);

        // Reset data set.
        scheduleItems.clear();
        // After the clear this always shows 0.
        textViewAddScheduleItemDocumentCount.setText(String.valueOf(scheduleItems.size()));
    }

    @Override
    public void postForm(View v) {
        // With an empty set nothing is sent and no message is shown.
        if (!scheduleItems.isEmpty()) {
            // This local array shadows the field, so this.scheduleItems is used for the set from
            // here on.
            final JSONArray scheduleItems = new JSONArray();
            // The snapshot records exactly which items go into this post, so items added while it
            // runs are not removed on success.
            final Set<ScheduleItem> sentItems = new HashSet<>(this.scheduleItems);

            try {
                // Populate JSONArray.
                for (ScheduleItem item : this.scheduleItems) {
                    // Each ScheduleItem is put into the array as an object; how it becomes JSON is
                    // left to the array and the network manager.
                    scheduleItems.put(item);
                }

                // Disable send button.
                toggleSendButtonState(false);

                // Display sending message (toast) and start POST operation.
                Toast.makeText(this, getString(R.string.sending_data), Toast.LENGTH_LONG).show();
                // Kept so the inner runnables have the activity as the Toast context.
                final Activity activity = this;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Blocking call on the worker thread. Only HTTP_OK (200) counts as
                            // success; any other code or exception leaves the set unchanged so the
                            // user can send again.
                            int responseCode = networkManager.postScheduleItems(scheduleItems);

                            // Show result in UI.
                            if (responseCode == HttpsURLConnection.HTTP_OK) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, getString(R.string.document_post_success), Toast.LENGTH_LONG).show();
                                        // Items added while the post ran stay to be sent; the
                                        // form is reset only when none are left.
                                        AddScheduleItemActivity.this.scheduleItems.removeAll(sentItems);
                                        // Example: five items are sent and two more are added
                                        // during the post. Removing the five leaves two, so the
                                        // count shows 2 and the form is not reset.
                                        if (AddScheduleItemActivity.this.scheduleItems.isEmpty()) {
                                            resetForm(null);
                                        } else {
                                            textViewAddScheduleItemDocumentCount.setText(String.valueOf(AddScheduleItemActivity.this.scheduleItems.size()));
                                        }
                                        // The send button is re-enabled on every outcome, success,
                                        // other status code or exception, so a post never leaves
                                        // it stuck on pending.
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
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                                    toggleSendButtonState(true);
                                }
                            });
                        }
                    }
                }).start();
            } catch (Exception e) {
                // Catches failures while building the array or starting the thread. The send
                // button is restored here too in case it was already disabled.
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                toggleSendButtonState(true);
            }
        }
    }


    @Override
    public boolean validateForm() {
        // Every check runs without returning early, so each empty field gets its error in a single
        // pass.
        boolean formIsValid = true;

        // Get all input data.
        String jobOrderId = scanInputAddScheduleItemJobOrderId.getText().toString().trim();
        String documentId = scanInputAddScheduleItemDocumentId.getText().toString().trim();
        String operatorId = scanInputAddScheduleItemOperatorId.getText().toString().trim();
        String quantityString = keyboardInputAddScheduleItemQuantity.getText().toString().trim();

        // Quantity
        if (quantityString.length() == 0) {
            keyboardInputAddScheduleItemQuantity.setError(getString(R.string.quantity_required));
            keyboardInputAddScheduleItemQuantity.requestFocus();
            formIsValid = false;
        }

        // Machine and process, which stay empty when their lists failed to load
        if (spinnerAddScheduleItemProcesses.getSelectedItem() == null) {
            // Spinners get focus only and no error text.
            spinnerAddScheduleItemProcesses.requestFocus();
            formIsValid = false;
        }
        if (spinnerAddScheduleItemMachines.getSelectedItem() == null) {
            spinnerAddScheduleItemMachines.requestFocus();
            formIsValid = false;
        }

        // Document Id
        if (documentId.length() == 0) {
            scanInputAddScheduleItemDocumentId.setError(getString(R.string.document_id_required));
            scanInputAddScheduleItemDocumentId.requestFocus();
            formIsValid = false;
        }

        // Job Order Id
        if (jobOrderId.length() == 0) {
            scanInputAddScheduleItemJobOrderId.setError(getString(R.string.job_order_id_required));
            scanInputAddScheduleItemJobOrderId.requestFocus();
            formIsValid = false;
        }

        // Operator Id
        if (operatorId.length() == 0) {
            scanInputAddScheduleItemOperatorId.setError(getString(R.string.operator_id_required));
            scanInputAddScheduleItemOperatorId.requestFocus();
            formIsValid = false;
        }

        // Quantity is checked only for being non-empty here; the number itself is parsed later by
        // the DONE handler.
        return formIsValid;
    }
}
