/*
 * Holds a schedule entry as JSON, built either by copying the PROPERTIES keys from another object
 * or from fields with the current time filled in. The document id must pass
 * Document.isValidDocumentId. Two items count as equal when their "document_id" values match.
 */
package lorbetec.example.com.supplos_q_track_client.objects;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleItem extends JSONObject {
    private static final String[] PROPERTIES = {"id", "operator_id", "job_order_id", "document_id", "machine_id", "process_id", "start", "end", "quantity", "created_at", "updated_at"};

    public ScheduleItem(JSONObject json) throws JSONException {
        super(json, PROPERTIES);
    }

    /**
     * The "id" key is never set here, so items built this way can be told apart only by
     * document_id.
     */
    public ScheduleItem(String operator_id, String job_order_id, String document_id, int machine_id, String process_id, int quantity) throws Exception {
        if (!Document.isValidDocumentId(document_id)) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getDefault());
        put("operator_id", operator_id);
        put("job_order_id", job_order_id);
        put("document_id", document_id);
        put("machine_id", machine_id);
        put("process_id", process_id);
        put("quantity", quantity);
        // "start" and "end" each format a fresh Date, so both hold the moment of creation, to the
        // second.
        put("start", sdf.format(new Date()));
        put("end", sdf.format(new Date()));
        put("created_at", sdf.format(new Date()));
        put("updated_at", sdf.format(new Date()));
    }

    @Override
    public boolean equals(Object obj) {
        try {
            // Equality and hashCode both key on document_id; a missing key makes equals return
            // false and hashCode return -1.
            return obj instanceof ScheduleItem && ((ScheduleItem) obj).get("document_id").equals(get("document_id"));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int hashCode() {
        try {
            return get("document_id").hashCode();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
