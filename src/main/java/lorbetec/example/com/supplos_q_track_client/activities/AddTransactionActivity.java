/*
 * Records a stock movement for a scanned document by collecting the operator, document, source and
 * destination locations, quantity, cycle time, and optional scrap, defect and remedy, then posting
 * it to the server. At startup a background thread loads the location and defect lists, and the
 * spinners are then filled on the UI thread. Pressing Enter in the document ID field looks up the
 * document on a worker thread and loads its balances, cycle time, part number and quantity.
 * handleSend validates the form and opens a confirmation dialog, whose positive click calls
 * postForm. The document, the balances and the location arrays are written by worker threads and
 * read on the UI thread. Bookmarked default locations live in the default SharedPreferences under
 * the keys FROM and TO.
 */
package lorbetec.example.com.supplos_q_track_client.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import lorbetec.example.com.supplos_q_track_client.R;
import lorbetec.example.com.supplos_q_track_client.adapters.LocationBalanceAdapter;
import lorbetec.example.com.supplos_q_track_client.fragments.ConfirmSendTransactionDialogFragment;
import lorbetec.example.com.supplos_q_track_client.network.NetworkManager;
import lorbetec.example.com.supplos_q_track_client.objects.DefectPart;
import lorbetec.example.com.supplos_q_track_client.objects.DefectType;
import lorbetec.example.com.supplos_q_track_client.objects.Document;
import lorbetec.example.com.supplos_q_track_client.objects.LocationBalance;
import lorbetec.example.com.supplos_q_track_client.objects.Remedy;
import lorbetec.example.com.supplos_q_track_client.objects.Transaction;
import lorbetec.example.com.supplos_q_track_client.views.DateInput;
import lorbetec.example.com.supplos_q_track_client.views.KeyboardInput;
import lorbetec.example.com.supplos_q_track_client.views.ScanInput;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class AddTransactionActivity extends FormActivity implements HasForm, ConfirmSendTransactionDialogFragment.ConfirmSendTransactionDialogFragmentListener, DatePickerDialog.OnDateSetListener {
    /**
     * Preference keys for the bookmarked From and To locations. They are read whenever an initial
     * spinner selection is chosen and written by the commit methods.
     */
    private static final String FROM = "FROM";
    private static final String TO = "TO";
    private static final boolean ALLOW_NEGATIVE_ADJUSTMENT = false;

    private NetworkManager networkManager;
    private SharedPreferences preferences;
    /**
     * A one-thread scheduler that only drives the date refresh. onDestroy shuts it down.
     */
    private final ScheduledExecutorService dateTimer = Executors.newScheduledThreadPool(1);

    /**
     * The document loaded for the current ID. It is null until a lookup succeeds, and it goes back
     * to null on reset and on each new Enter. validateForm requires it, and handleSend reads the
     * standard cycle time from it.
     */
    private Document document;

    private TextView textViewAddTransactionPartNo;
    /**
     * The loaded document's balances, keyed by location name. Because this is a TreeMap, keySet
     * and values iterate in the same sorted order. The From list built from the keys therefore
     * lines up with the balance list built from the values.
     */
    private TreeMap<String, LocationBalance> locationBalances;
    private ListView listViewDocumentLocationBalances;

    private ScanInput scanInputAddTransactionOperatorId;
    private ScanInput scanInputAddTransactionDocumentId;
    private Spinner spinnerAddTransactionFrom;
    private Spinner spinnerAddTransactionTo;
    private ScanInput scanInputAddTransactionMachineNo;
    private KeyboardInput keyboardInputAddTransactionQuantity;
    private KeyboardInput keyboardInputAddTransactionActualCycleTime;
    private DateInput dateInputAddTransactionDate;
    private KeyboardInput keyboardInputAddTransactionScrap;
    private ScanInput keyboardInputAddTransactionRemarks;
    private TextView textViewAddTransactionStandardCycleTime;
    private TextView textViewAddTransactionDocumentIdMessage;
    private ScanInput scanInputAddTransactionJob;
    private Button buttonBookmarkDefaultFrom;
    private Button buttonBookmarkDefaultTo;
    private Spinner spinnerAddTransactionDefectType;
    private Spinner spinnerAddTransactionDefectPart;
    private Spinner spinnerAddTransactionRemedyType;
    private KeyboardInput keyboardInputAddTransactionRemedyQuantity;
    private LinearLayout linearLayoutMain;
    private LinearLayout linearLayoutDetails;

    /**
     * Location names from the server. Both are empty arrays after a startup failure.
     * destinationLocations is replaced each time a From answer arrives for the still-selected
     * source.
     */
    private String[] sourceLocations;
    private String[] destinationLocations;

    /**
     * The defect lists are held as lists so that a placeholder with id -1 can sit at index 0. The
     * placeholder means no defect was chosen.
     */
    private ArrayList<DefectType> defectTypes;

    private ArrayList<DefectPart> defectParts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_transaction);

        scanInputAddTransactionOperatorId = findViewById(R.id.scan_input_add_transaction_operator_id);
        textViewAddTransactionDocumentIdMessage = findViewById(R.id.text_view_add_transaction_document_id_message);
        textViewAddTransactionPartNo = findViewById(R.id.text_view_add_transaction_part_no);
        textViewAddTransactionStandardCycleTime = findViewById(R.id.text_view_add_transaction_standard_cycle_time);
        scanInputAddTransactionDocumentId = findViewById(R.id.scan_input_add_transaction_document_id);
        spinnerAddTransactionFrom = findViewById(R.id.spinner_add_transaction_from);
        spinnerAddTransactionTo = findViewById(R.id.spinner_add_transaction_to);
        buttonBookmarkDefaultFrom = findViewById(R.id.button_bookmark_default_from);
        buttonBookmarkDefaultTo = findViewById(R.id.button_bookmark_default_to);

        spinnerAddTransactionDefectType = findViewById(R.id.spinner_add_transaction_defect_type);
        spinnerAddTransactionDefectPart = findViewById(R.id.spinner_add_transaction_defect_part);
        spinnerAddTransactionRemedyType = findViewById(R.id.spinner_add_transaction_remedy_type);

        scanInputAddTransactionJob = findViewById(R.id.scan_input_add_transaction_job);
        scanInputAddTransactionMachineNo = findViewById(R.id.scan_input_add_transaction_machine_no);
        keyboardInputAddTransactionRemedyQuantity = findViewById(R.id.keyboard_input_add_transaction_remedy_quantity);
        keyboardInputAddTransactionActualCycleTime = findViewById(R.id.keyboard_input_add_transaction_actual_cycle_time);
        dateInputAddTransactionDate = findViewById(R.id.date_input_add_transaction_date);
        keyboardInputAddTransactionQuantity = findViewById(R.id.keyboard_input_add_transaction_quantity);
        keyboardInputAddTransactionScrap = findViewById(R.id.keyboard_input_add_transaction_scrap);
        keyboardInputAddTransactionRemarks = findViewById(R.id.keyboard_input_add_transaction_remarks);
        listViewDocumentLocationBalances = findViewById(R.id.list_view_document_location_balances);
        textViewSend = findViewById(R.id.text_view_add_transaction_send);
        textViewReset = findViewById(R.id.text_view_add_transaction_reset);
        linearLayoutMain = findViewById(R.id.linear_layout_main);
        linearLayoutDetails = findViewById(R.id.linear_layout_details);

        TabLayout tabLayoutTabs = findViewById(R.id.tab_layout_tabs);

        networkManager = NetworkManager.getInstance();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Rewrites the date field with today's date every 2 seconds in dd-MMM-yyyy with English
        // month names, until the screen is destroyed. The posted date is therefore always the
        // current day, not a user choice.
        dateTimer.scheduleAtFixedRate(() -> runOnUiThread(() -> dateInputAddTransactionDate.setText(new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(new Date()))), 0, 2, TimeUnit.SECONDS);

        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If any of these four calls throws, the catch below leaves the location
                    // lists empty and fills only the remedy spinner.
                    sourceLocations = networkManager.getSourceLocations();
                    // The destination list depends on a source. The bookmarked From is used,
                    // otherwise the first source, otherwise an empty string when there are no
                    // sources.
                    destinationLocations = networkManager.getDestinationLocations(preferences.getString(FROM, sourceLocations.length > 0 ? sourceLocations[0] : ""));
                    defectTypes = new ArrayList<>(Arrays.asList(networkManager.getDefectTypes()));
                    defectParts = new ArrayList<>(Arrays.asList(networkManager.getDefectParts()));

                    // The placeholders go at index 0 so each defect spinner starts on the none
                    // entry. postForm leaves a defect off the transaction when its id is -1.
                    defectTypes.add(0, new DefectType(-1, getString(R.string.none)));
                    defectParts.add(0, new DefectPart(-1, getString(R.string.none)));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Views may only be touched on the UI thread, so the spinners are
                            // filled here. initLocationSpinners also selects the bookmarked
                            // locations.
                            initLocationSpinners();
                            initDefectSpinners();
                            initRemedySpinner();
                            // Locks the date field, because the timer overwrites it every two
                            // seconds anyway.
                            dateInputAddTransactionDate.setEnabled(false);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Empty lists keep a later reset working and validation failing, and the
                    // remedy spinner, which needs no server, is filled for validation to read.
                    sourceLocations = new String[0];
                    destinationLocations = new String[0];
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                            initRemedySpinner();
                        }
                    });
                }
            }
        })).start();


        // Returning false at the end lets the field still handle every key itself, including the
        // characters a scanner types.
        scanInputAddTransactionDocumentId.setOnKeyListener(new View.OnKeyListener() {
            // Set by Enter. The next key press first clears the old ID, so a second scan replaces
            // the previous ID instead of being appended to it.
            private boolean inputEnded;

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Each key is handled once, on press, not again on release.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    textViewAddTransactionDocumentIdMessage.setVisibility(View.INVISIBLE);

                    if (inputEnded) {
                        scanInputAddTransactionDocumentId.setText("");
                        inputEnded = false;
                    }

                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        inputEnded = true;
                        // The document loaded for an earlier ID no longer applies.
                        document = null;
                        // The ID field and the reset button stay disabled while the lookup runs,
                        // so the ID cannot be edited or cleared underneath it. Every branch below
                        // enables them again.
                        scanInputAddTransactionDocumentId.setEnabled(false);

                        textViewAddTransactionDocumentIdMessage.setText(R.string.checking);
                        textViewAddTransactionDocumentIdMessage.setVisibility(View.VISIBLE);
                        toggleResetButtonState(false);

                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The text is read on the worker thread. This works because
                                    // the field is disabled and cannot change while the lookup
                                    // runs.
                                    String documentId = scanInputAddTransactionDocumentId.getText().toString().trim();
                                    // Two server calls are made: one checks that the ID is
                                    // registered, and only then is the full document fetched. An
                                    // unregistered ID leaves document null, so validation reports
                                    // it as not found.
                                    if (networkManager.documentIdIsRegistered(documentId)) {
                                        document = networkManager.getDocument(documentId);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                textViewAddTransactionDocumentIdMessage.setVisibility(View.INVISIBLE);
                                                scanInputAddTransactionDocumentId.setEnabled(true);
                                                toggleResetButtonState(true);
                                                try {
                                                    // getString on the document can throw. Any failure
                                                    // in this block ends in the catch below, with the ID
                                                    // field showing an error.
                                                    locationBalances = document.getLocationBalances();
                                                    textViewAddTransactionStandardCycleTime.setText(getResources().getString(R.string.standard_cycle_time, document.getString("standard_cycle_time")));
                                                    keyboardInputAddTransactionActualCycleTime.setText(document.getString("standard_cycle_time"));

                                                    // A document with no transactions yet may start from
                                                    // any source location. Otherwise From offers only
                                                    // the locations where the document has a balance, in
                                                    // the map's sorted key order.
                                                    ArrayAdapter arrayAdapterLocations = new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_item, document.getTransactions().length==0?sourceLocations:locationBalances.keySet().toArray(new String[locationBalances.size()]));
                                                    arrayAdapterLocations.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                    spinnerAddTransactionFrom.setAdapter(arrayAdapterLocations);

                                                    String defaultFrom = preferences.getString(FROM, sourceLocations.length > 0 ? sourceLocations[0] : "");

                                                    // Set spinner selection to default from location bookmark
                                                    int position = locationBalances.size() == 0 ? Arrays.asList(sourceLocations).indexOf(defaultFrom) : Arrays.asList(locationBalances.keySet().toArray(new String[locationBalances.size()])).indexOf(defaultFrom);

                                                    if (position > -1) {
                                                        spinnerAddTransactionFrom.setSelection(position);
                                                    } else {
                                                        spinnerAddTransactionFrom.setSelection(0);
                                                    }

                                                    // Disabled because the selection now matches the
                                                    // bookmark or the fallback. The From listener
                                                    // enables it again once the selection differs from
                                                    // the stored bookmark.
                                                    buttonBookmarkDefaultFrom.setEnabled(false);

                                                    // Fills the balance list on the details tab in the
                                                    // same sorted order as the From entries.
                                                    listViewDocumentLocationBalances.setAdapter(new LocationBalanceAdapter(getBaseContext(), new ArrayList<>(Arrays.asList(locationBalances.values().toArray(new LocationBalance[locationBalances.size()])))));
                                                    textViewAddTransactionPartNo.setText(document.getString("part_no"));
                                                    // This quantity is only a starting value. The From
                                                    // listener replaces it with the selected location's
                                                    // balance when that location has one.
                                                    keyboardInputAddTransactionQuantity.setText(document.getString("quantity"));

                                                    // Moves focus to From so the operator can go
                                                    // straight on to choosing locations.
                                                    spinnerAddTransactionFrom.requestFocus();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    scanInputAddTransactionDocumentId.setError(getString(R.string.unknown_error));
                                                }
                                            }
                                        });

                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                textViewAddTransactionDocumentIdMessage.setVisibility(View.INVISIBLE);
                                                scanInputAddTransactionDocumentId.setError(getString(R.string.document_id_not_found));
                                                scanInputAddTransactionDocumentId.setEnabled(true);
                                                toggleResetButtonState(true);
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            textViewAddTransactionDocumentIdMessage.setVisibility(View.INVISIBLE);
                                            scanInputAddTransactionDocumentId.setError(getString(R.string.unknown_error));
                                            scanInputAddTransactionDocumentId.setEnabled(true);
                                            scanInputAddTransactionDocumentId.requestFocus();
                                            toggleResetButtonState(true);
                                        }
                                    });
                                }
                            }
                        })).start();
                    }
                }
                return false;
            }
        });

        // Each real From selection refetches the To list, pre-fills the quantity from that
        // location's balance and may enable the bookmark button.
        spinnerAddTransactionFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String defaultFrom = preferences.getString(FROM, "");

                // Acts only when a row view and a selected item are both present.
                if (view != null && spinnerAddTransactionFrom.getSelectedItem() != null) {

                    // Captured as a local so the worker thread and the staleness check below
                    // compare against the source this request was made for.
                    String selectedFrom = spinnerAddTransactionFrom.getSelectedItem().toString();
                    spinnerAddTransactionTo.requestFocus();

                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The To list depends on the chosen source, so it is refetched on
                                // every From change. The bookmarked To is then reapplied. An
                                // answer for a From that is no longer selected is dropped.
                                String[] locations = networkManager.getDestinationLocations(selectedFrom);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (selectedFrom.equals(spinnerAddTransactionFrom.getSelectedItem())) {
                                            destinationLocations = locations;
                                            ArrayAdapter arrayAdapterLocations = new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_item, destinationLocations);
                                            arrayAdapterLocations.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                            spinnerAddTransactionTo.setAdapter(arrayAdapterLocations);
                                            // Re-selects the bookmarked To within the new list, or
                                            // falls back to entry 0.
                                            applyDefaultTo();
                                        }
                                        // Runs whether or not the answer was current, so the send
                                        // control ends up enabled after every refresh.
                                        toggleSendButtonState(true);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getBaseContext(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                                        toggleSendButtonState(true);
                                    }
                                });
                            }
                        }
                    })).start();

                    // For example, with balances {A: 120}, choosing A sets the quantity to 120. A
                    // location with no balance, or no loaded document, leaves the quantity
                    // unchanged.
                    if (locationBalances != null) {
                        LocationBalance locationBalance = locationBalances.get(spinnerAddTransactionFrom.getSelectedItem().toString());

                        if (locationBalance != null) {
                            keyboardInputAddTransactionQuantity.setText(String.valueOf(locationBalance.getBalance()));
                        }
                    }

                    // Only enables the button, never disables it. Disabling happens in
                    // applyDefaultFrom and after a successful commit.
                    if (!defaultFrom.equals(spinnerAddTransactionFrom.getSelectedItem().toString())) {
                        buttonBookmarkDefaultFrom.setEnabled(true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Enables the To bookmark button when the choice differs from the stored one. Focus moves
        // on to the quantity only once both IDs are filled in.
        spinnerAddTransactionTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String operatorId = scanInputAddTransactionOperatorId.getText().toString().trim();
                String documentId = scanInputAddTransactionDocumentId.getText().toString().trim();
                String defaultTo = preferences.getString(TO, "");
                // Read before the check below, so an empty To list must not throw here.
                String selectedTo = String.valueOf(spinnerAddTransactionTo.getSelectedItem());
                if (view != null && spinnerAddTransactionTo.getSelectedItem() != null) {
                    if (!defaultTo.equals(selectedTo)) {
                        buttonBookmarkDefaultTo.setEnabled(true);
                    }

                    if (operatorId.length() > 0 && documentId.length() > 0) {
                        keyboardInputAddTransactionQuantity.requestFocus();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The remedy quantity can be edited only when the selected remedy text is not the literal
        // "None". With nothing selected, it is disabled.
        spinnerAddTransactionRemedyType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                keyboardInputAddTransactionRemedyQuantity.setEnabled(!spinnerAddTransactionRemedyType.getSelectedItem().equals("None"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                keyboardInputAddTransactionRemedyQuantity.setEnabled(false);
            }
        });

        // Tab 0 shows the main form. Any other tab shows the details layout that holds the balance
        // list.
        tabLayoutTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    linearLayoutDetails.setVisibility(View.GONE);
                    linearLayoutMain.setVisibility(View.VISIBLE);
                } else {
                    linearLayoutMain.setVisibility(View.GONE);
                    linearLayoutDetails.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void resetForm(View view) {
        scanInputAddTransactionOperatorId.requestFocus();

        textViewAddTransactionPartNo.setText(getString(R.string.pending));

        scanInputAddTransactionOperatorId.setText("");
        scanInputAddTransactionDocumentId.setText("");
        scanInputAddTransactionJob.setText("");
        // Rebuilds both location spinners from the cached full lists and reapplies the bookmarks.
        // This undoes the narrowing of From to a document's balance locations.
        initLocationSpinners();

        scanInputAddTransactionMachineNo.setText("");
        keyboardInputAddTransactionActualCycleTime.setText("");
        keyboardInputAddTransactionQuantity.setText("");
        keyboardInputAddTransactionScrap.setText("");
        keyboardInputAddTransactionRemarks.setText("");
        keyboardInputAddTransactionRemedyQuantity.setText("");

        scanInputAddTransactionDocumentId.setError(null);
        scanInputAddTransactionOperatorId.setError(null);
        keyboardInputAddTransactionQuantity.setError(null);
        keyboardInputAddTransactionActualCycleTime.setError(null);
        keyboardInputAddTransactionRemedyQuantity.setError(null);

        // Clearing the document makes validation fail until a new ID is looked up.
        document = null;

        // Index 0 is the none placeholder in the defect spinners and the none entry in the remedy
        // spinner.
        spinnerAddTransactionDefectType.setSelection(0);
        spinnerAddTransactionDefectPart.setSelection(0);
        spinnerAddTransactionRemedyType.setSelection(0);
    }

    @Override
    public void postForm(View view) {
        String operatorId = scanInputAddTransactionOperatorId.getText().toString().trim();
        String documentId = scanInputAddTransactionDocumentId.getText().toString().trim();
        String from = (String)spinnerAddTransactionFrom.getSelectedItem();
        String to = (String)spinnerAddTransactionTo.getSelectedItem();
        String machineNo = scanInputAddTransactionMachineNo.getText().toString().trim();
        String quantity = keyboardInputAddTransactionQuantity.getText().toString().trim();
        String actualCycleTime = keyboardInputAddTransactionActualCycleTime.getText().toString().trim();
        String date = dateInputAddTransactionDate.getText().toString().trim();
        String scrap = keyboardInputAddTransactionScrap.getText().toString().trim();
        String remarks = keyboardInputAddTransactionRemarks.getText().toString().trim();
        String job = scanInputAddTransactionJob.getText().toString().trim();
        String remedyType = (String)spinnerAddTransactionRemedyType.getSelectedItem();
        String remedyQuantity = keyboardInputAddTransactionRemedyQuantity.getText().toString().trim();
        DefectType defectType = (DefectType)spinnerAddTransactionDefectType.getSelectedItem();
        DefectPart defectPart = (DefectPart)spinnerAddTransactionDefectPart.getSelectedItem();


        try {
            toggleSendButtonState(false);

            Toast.makeText(this, getString(R.string.sending_data), Toast.LENGTH_LONG).show();

            // Hides the soft keyboard. requireNonNull throws if there is no input method service,
            // and the outer catch below then re-enables sending.
            InputMethodManager inputMan = (InputMethodManager) Objects.requireNonNull(view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
            inputMan.hideSoftInputFromWindow(view.getWindowToken(), 0);
            // Kept so the Toasts inside the anonymous Runnables can get the activity, because this
            // refers to the Runnable there.
            Activity activity = this;

            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // parseInt throws for text that is not an integer, such as "12.5".
                        // validateForm only checks that the fields are not empty, so this case
                        // lands in the catch below as an unknown error.
                        Transaction transaction = new Transaction(operatorId, documentId, from, to, machineNo, Integer.parseInt(quantity), Integer.parseInt(actualCycleTime), date, remarks, job);

                        // A remedy is attached only when one other than "None" is chosen and its
                        // quantity has text. Scrap is attached only when given.
                        if (!remedyType.equals("None") && remedyQuantity.length() != 0) {
                            Remedy remedy = new Remedy(remedyType, Integer.parseInt(remedyQuantity));
                            transaction.addRemedy(remedy);
                        }

                        if (scrap.length() != 0) {
                            transaction.addScrap(Integer.parseInt(scrap));
                        }

                        // An id of -1 marks the placeholder entry, so nothing is attached for it.
                        if (defectType.getId() != -1) {
                            transaction.addDefectType(defectType);
                        }

                        if (defectPart.getId() != -1) {
                            transaction.addDefectPart(defectPart);
                        }

                        // Only HTTP 200 counts as success. Any other status keeps the inputs and
                        // re-enables sending so the user can retry.
                        if (networkManager.postTransaction(transaction) == HttpURLConnection.HTTP_OK) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, getString(R.string.transaction_post_success), Toast.LENGTH_LONG).show();
                                    // The form is cleared only after a confirmed post.
                                    resetForm(view);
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
            })).start();
        } catch (Exception e) {
            e.printStackTrace();

            Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
            toggleSendButtonState(true);
        }
    }

    @Override
    public boolean validateForm() {
        boolean isValid = true;

        String operatorId = scanInputAddTransactionOperatorId.getText().toString().trim();
        String documentId = scanInputAddTransactionDocumentId.getText().toString().trim();
        String quantity = keyboardInputAddTransactionQuantity.getText().toString().trim();
        String actualCycleTime = keyboardInputAddTransactionActualCycleTime.getText().toString().trim();
        // Reads the remedy spinner's current selection.
        String remedyType = spinnerAddTransactionRemedyType.getSelectedItem().toString().trim();
        String remedyQuantity = keyboardInputAddTransactionRemedyQuantity.getText().toString().trim();

        if (quantity.length() == 0) {
            isValid = false;
            keyboardInputAddTransactionQuantity.setError(getString(R.string.quantity_required));
            keyboardInputAddTransactionQuantity.requestFocus();
        }

        if (actualCycleTime.length() == 0) {
            isValid = false;
            keyboardInputAddTransactionActualCycleTime.setError(getString(R.string.actual_cycle_time_required));
            keyboardInputAddTransactionActualCycleTime.requestFocus();
        }

        if (spinnerAddTransactionTo.getSelectedItem() == null) {
            isValid = false;
            spinnerAddTransactionTo.requestFocus();
        }

        if (spinnerAddTransactionFrom.getSelectedItem() == null) {
            isValid = false;
            spinnerAddTransactionFrom.requestFocus();
        }

        // An ID that was typed but not looked up, or not found, has no loaded document.
        if (documentId.length() == 0 || document == null) {
            isValid = false;
            // An empty ID gets the required message. A typed ID with no loaded document gets the
            // not-found message.
            scanInputAddTransactionDocumentId.setError(getString(documentId.length() == 0 ? R.string.document_id_required : R.string.document_id_not_found));
            scanInputAddTransactionDocumentId.requestFocus();
        }

        if (operatorId.length() == 0) {
            isValid = false;
            scanInputAddTransactionOperatorId.setError(getString(R.string.operator_id_required));
            scanInputAddTransactionOperatorId.requestFocus();
        }

        // A remedy other than "None" needs a quantity, which matches the rule postForm uses when
        // it attaches a remedy.
        if (!remedyType.equals("None") && remedyQuantity.length() == 0) {
            isValid = false;
            keyboardInputAddTransactionRemedyQuantity.setError(getString(R.string.remedy_quantity_required));
            keyboardInputAddTransactionRemedyQuantity.requestFocus();
        }

        return isValid;
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Posts with the content root as the view. postForm uses it for the window token when
        // hiding the keyboard and passes it on to resetForm.
        postForm(findViewById(android.R.id.content));
        dialog.dismiss();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        dialog.dismiss();
    }

    /**
     * Sends nothing by itself. After validation passes it shows the values in a confirmation
     * dialog, and posting happens only through onDialogPositiveClick.
     */
    public void handleSend(View view) throws JSONException {
        if (validateForm()) {
            ConfirmSendTransactionDialogFragment fragment = new ConfirmSendTransactionDialogFragment();

            String partNo = textViewAddTransactionPartNo.getText().toString().trim();
            // validateForm has already required a selection in both location spinners, so these
            // calls have an item to read.
            String from = spinnerAddTransactionFrom.getSelectedItem().toString();
            String to = spinnerAddTransactionTo.getSelectedItem().toString();
            String quantity = keyboardInputAddTransactionQuantity.getText().toString().trim();
            String scrap = keyboardInputAddTransactionScrap.getText().toString().trim();
            String actualCycleTime = keyboardInputAddTransactionActualCycleTime.getText().toString().trim();
            // Reads from the loaded document, which validateForm has required.
            String standardCycleTime = document.getString("standard_cycle_time");
            // The defect entries are shown by their toString, including the none placeholder when
            // no defect was chosen.
            String defectType = spinnerAddTransactionDefectType.getSelectedItem().toString();
            String defectPart = spinnerAddTransactionDefectPart.getSelectedItem().toString();
            String remedyType = spinnerAddTransactionRemedyType.getSelectedItem().toString().trim();
            String remedyQuantity = keyboardInputAddTransactionRemedyQuantity.getText().toString().trim();

            Bundle bundle = new Bundle();
            // The dialog receives every value as a string, including empty scrap and remedy
            // quantity.
            bundle.putString("PART_NO", partNo);
            bundle.putString("FROM", from);
            bundle.putString("TO", to);
            bundle.putString("QUANTITY", quantity);
            bundle.putString("SCRAP", scrap);
            bundle.putString("ACTUAL_CYCLE_TIME", actualCycleTime);
            bundle.putString("ARG_STANDARD_CYCLE_TIME", standardCycleTime);
            bundle.putString("ARG_DEFECT_TYPE", defectType);
            bundle.putString("ARG_DEFECT_PART", defectPart);
            bundle.putString("ARG_REMEDY_TYPE", remedyType);
            bundle.putString("ARG_REMEDY_QUANTITY", remedyQuantity);

            fragment.setArguments(bundle);

            fragment.show(getFragmentManager(), getString(R.string.confirm_send_transaction_dialog_title));
        }
    }

    /**
     * Stores the current From with a synchronous commit, and its boolean result chooses the
     * message. If the selection already equals the bookmark, the condition short-circuits, nothing
     * is written, and the error message is shown.
     */
    public void commitDefaultFrom(View view) {
        String bookmarkedDefaultFrom = preferences.getString(FROM, "");
        String currentDefaultFrom = spinnerAddTransactionFrom.getSelectedItem().toString();

        if (!bookmarkedDefaultFrom.equals(currentDefaultFrom) && preferences.edit().putString(FROM, currentDefaultFrom).commit()) {
            Toast.makeText(this, getString(R.string.default_from_location_save_successful), Toast.LENGTH_LONG).show();
            buttonBookmarkDefaultFrom.setEnabled(false);
        } else {
            Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Works like commitDefaultFrom, but for the To selection under the TO key.
     */
    public void commitDefaultTo(View view) {
        String bookmarkedDefaultTo = preferences.getString(TO, "");
        String currentDefaultTo = spinnerAddTransactionTo.getSelectedItem().toString();

        if (!bookmarkedDefaultTo.equals(currentDefaultTo) && preferences.edit().putString(TO, currentDefaultTo).commit()) {
            Toast.makeText(this, getString(R.string.default_to_location_save_successful), Toast.LENGTH_LONG).show();
            buttonBookmarkDefaultTo.setEnabled(false);
        } else {
            Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the bookmark up in the full source list. For example, with sources [A, B, C], a
     * bookmark of C selects index 2, and an unknown bookmark selects index 0.
     */
    private void applyDefaultFrom() {
        String defaultFrom = preferences.getString(FROM, sourceLocations.length > 0 ? sourceLocations[0] : "");
        // Set spinner selection to default from location bookmark
        int position = Arrays.asList(sourceLocations).indexOf(defaultFrom);

        if (position > -1) {
            spinnerAddTransactionFrom.setSelection(position);
        } else {
            spinnerAddTransactionFrom.setSelection(0);
        }

        buttonBookmarkDefaultFrom.setEnabled(false);
    }

    /**
     * Called after every To list refresh and by initLocationSpinners. It matches the bookmark
     * against the current destination list only, with 0 as the fallback.
     */
    private void applyDefaultTo() {
        String defaultTo = preferences.getString(TO, destinationLocations.length > 0 ? destinationLocations[0] : "");
        // Set spinner selection to default to location bookmark
        int position = Arrays.asList(destinationLocations).indexOf(defaultTo);
        if (position > -1) {
            spinnerAddTransactionTo.setSelection(position);
        } else {
            spinnerAddTransactionTo.setSelection(0);
        }

        buttonBookmarkDefaultTo.setEnabled(false);
    }

    /**
     * The arrays must not be null when this runs. The startup thread sets them to empty arrays if
     * loading fails.
     */
    private void initLocationSpinners() {
        ArrayAdapter arrayAdapterSourceLocations = new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_item, sourceLocations);
        ArrayAdapter arrayAdapterDestinationLocations = new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_item, destinationLocations);

        arrayAdapterSourceLocations.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        arrayAdapterDestinationLocations.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerAddTransactionFrom.setAdapter(arrayAdapterSourceLocations);
        spinnerAddTransactionTo.setAdapter(arrayAdapterDestinationLocations);

        applyDefaultFrom();
        applyDefaultTo();
    }

    /**
     * Each adapter shows items by their toString. The id -1 placeholders come first, at index 0.
     */
    private void initDefectSpinners() {
        ArrayAdapter arrayAdapterDefectTypes = new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_item, defectTypes);
        ArrayAdapter arrayAdapterDefectParts = new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_item, defectParts);

        arrayAdapterDefectTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        arrayAdapterDefectParts.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerAddTransactionDefectType.setAdapter(arrayAdapterDefectTypes);
        spinnerAddTransactionDefectPart.setAdapter(arrayAdapterDefectParts);
    }

    /**
     * Four fixed entries that need no server. Index 0 is the none entry, which resetForm selects.
     */
    private void initRemedySpinner() {
        ArrayList<String> remedyTypes = new ArrayList<>();
        remedyTypes.add(0, getString(R.string.none));
        remedyTypes.add(1, getString(R.string.al_remedy));
        remedyTypes.add(2, getString(R.string.mc_cnc_remedy));
        remedyTypes.add(3, getString(R.string.gh_remedy));

        ArrayAdapter arrayAdapterRemedies = new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_item, remedyTypes);

        arrayAdapterRemedies.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAddTransactionRemedyType.setAdapter(arrayAdapterRemedies);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dateTimer.shutdownNow();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
    }
}
