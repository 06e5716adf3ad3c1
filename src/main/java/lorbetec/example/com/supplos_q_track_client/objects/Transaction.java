/*
 * Represents one movement record as a JSON object. The field constructor records a quantity moved
 * between two locations, with timestamps. The add methods then attach optional scrap, remedy and
 * defect details. Document parses its "transactions" array into these objects.
 */
package lorbetec.example.com.supplos_q_track_client.objects;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only keys in PROPERTIES survive the copy constructor.
 */
public class Transaction extends JSONObject {
    /**
     * Includes the optional keys set by the add methods, so transactions parsed from JSON keep
     * their scrap, remedy and defect fields.
     */
    private static final String[] PROPERTIES = {"operator_id", "document_id", "from_location", "to_location", "job_id", "remedy_type", "remedy_quantity", "scrap", "machine_id", "quantity", "actual_cycle_time", "transaction_date", "defect_type_id", "defect_part_id", "remarks", "created_at", "updated_at"};

    public Transaction(JSONObject json) throws JSONException {
        super(json, PROPERTIES);
    }

    /**
     * org.json's put removes the key when the value is null, so a null argument such as remarks
     * leaves that key absent instead of storing null.
     */
    public Transaction(String operator_id, String document_id, String from_location, String to_location, String machine_id, int quantity, int actualCycleTime, String transactionDate, String remarks, String job_id) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getDefault());
        put("operator_id", operator_id);
        put("document_id", document_id);
        put("from_location", from_location);
        put("to_location", to_location);
        put("machine_id", machine_id);
        put("quantity", quantity);
        put("actual_cycle_time", actualCycleTime);
        put("transaction_date", transactionDate);
        put("remarks", remarks);
        put("job_id", job_id);
        put("created_at", sdf.format(new Date()));
        put("updated_at", sdf.format(new Date()));
    }

    /**
     * Calling an add method again overwrites the earlier value, since put replaces entries by key.
     */
    public void addScrap(int scrap) throws Exception {
        put("scrap", scrap);
    }

    /**
     * Remedy type and quantity are stored as two flat keys rather than as a nested object.
     */
    public void addRemedy(Remedy remedy) throws JSONException {
        put("remedy_type", remedy.getType());
        put("remedy_quantity", remedy.getQuantity());
    }

    /**
     * Only the ids of the defect type and the defect part are stored, not their text.
     */
    public void addDefectType(DefectType defectType) throws Exception {
        put("defect_type_id", defectType.getId());
    }

    public void addDefectPart(DefectPart defectPart) throws Exception {
        put("defect_part_id", defectPart.getId());
    }
}
