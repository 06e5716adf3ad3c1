/*
 * Wraps a job document as a JSON object and also parses its nested "transactions" array into
 * Transaction objects, from which it derives stock per location. The JSON constructor copies only
 * the PROPERTIES keys and fills the transactions array. The field constructor validates the id and
 * stamps creation times but leaves transactions unset. So getTransactions and getLocationBalances
 * depend on an object built from JSON. Equality and hashing both go by the "id" key.
 */
package lorbetec.example.com.supplos_q_track_client.objects;

import lorbetec.example.com.supplos_q_track_client.exceptions.DocumentIdInvalidException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Document extends JSONObject {
    /**
     * Whitelist handed to the JSONObject copy constructor; keys absent from the source are skipped
     * rather than stored as null.
     */
    private static final String[] PROPERTIES = {"id", "operator_id", "job_order_id", "part_no", "quantity", "transactions", "standard_cycle_time", "created_at", "updated_at"};
    private Transaction[] transactions;

    public Document(JSONObject json) throws JSONException {
        super(json, PROPERTIES);
        // get throws JSONException when "transactions" is missing, and the cast fails if the value
        // is not an array, so the source must carry an array even when it is empty.
        JSONArray jsonArray = (JSONArray) get("transactions");
        transactions = new Transaction[jsonArray.length()];
        for (int i = 0; i < transactions.length; i++) {
            transactions[i] = new Transaction(jsonArray.getJSONObject(i));
        }
    }

    public Document(String operator_id, String job_order_id, String id, int quantity) throws Exception {
        // isValidDocumentId throws rather than returning false, so an id like "XOP1" aborts
        // construction with DocumentIdInvalidException.
        if (!isValidDocumentId(id)) {
            return;
        }
        // The English locale and default time zone give timestamps in the device's local time with
        // ASCII digits.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getDefault());
        put("id", id);
        put("operator_id", operator_id);
        put("job_order_id", job_order_id);
        put("quantity", quantity);
        put("created_at", sdf.format(new Date()));
        put("updated_at", sdf.format(new Date()));
    }

    /**
     * Accepts ids that start with "OP" followed by at least one digit; with the ^ anchor, find
     * ignores anything after that, so "OP12-B" passes while "OP" or "op12" throw.
     */
    public static boolean isValidDocumentId(String documentId) throws DocumentIdInvalidException {
        Pattern p = Pattern.compile("^OP\\d+");
        Matcher m = p.matcher(documentId);
        if (m.find()) {
            return true;
        } else {
            throw new DocumentIdInvalidException();
        }
    }

    public Transaction[] getTransactions() {
        return transactions;
    }

    /**
     * Replays the transactions in order as moves of quantity from from_location to to_location and
     * returns the locations sorted by name. For example, A→B of 10 then B→C of 4: A starts at 0
     * and falls to -10, so it is removed; B becomes 10, then 6; C gets 4, giving {B=6, C=4}.
     */
    public TreeMap<String, LocationBalance> getLocationBalances() throws JSONException {
        TreeMap<String, LocationBalance> locationBalances = new TreeMap<>();
        for (Transaction t : transactions) {
            int balance;
            LocationBalance lb = locationBalances.get(t.getString("from_location"));
            if (lb == null) {
                lb = new LocationBalance(t.getString("from_location"), 0);
                locationBalances.put(t.getString("from_location"), lb);
            }
            balance = lb.getBalance();
            balance -= t.getInt("quantity");
            if (locationBalances.containsKey(t.getString("to_location"))) {
                LocationBalance toLb = locationBalances.get(t.getString("to_location"));
                toLb.setBalance(toLb.getBalance() + t.getInt("quantity"));
            } else {
                LocationBalance toLb = new LocationBalance(t.getString("to_location"), t.getInt("quantity"));
                locationBalances.put(t.getString("to_location"), toLb);
            }
            // A source whose balance reaches zero or below is dropped instead of being kept
            // negative; this runs after the destination has been credited.
            if (balance <= 0) {
                locationBalances.remove(t.getString("from_location"));
            } else {
                lb.setBalance(balance);
            }
        }
        return locationBalances;
    }

    /**
     * Two documents are equal only when both have equal "id" values; a missing id makes get throw,
     * which is caught, so the result is false.
     */
    @Override
    public boolean equals(Object obj) {
        try {
            return obj instanceof Document && ((Document) obj).get("id").equals(get("id"));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same "id" key as equals so the two agree; without an id it returns -1.
        try {
            return get("id").hashCode();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
