/*
 * Wraps each server endpoint in a typed method. List endpoints go through getObjects or toStrings,
 * checks and single records parse one JSON object from get, and writes send JSON text through
 * post. Every request opens its own HttpURLConnection through request and disconnects it before
 * returning, so the only shared state is the singleton instance. Query values pass through encode
 * before they are appended to the path.
 */
package lorbetec.example.com.supplos_q_track_client.network;

import lorbetec.example.com.supplos_q_track_client.objects.DefectPart;
import lorbetec.example.com.supplos_q_track_client.objects.DefectType;
import lorbetec.example.com.supplos_q_track_client.objects.Document;
import lorbetec.example.com.supplos_q_track_client.objects.Machine;
import lorbetec.example.com.supplos_q_track_client.objects.Process;
import lorbetec.example.com.supplos_q_track_client.objects.ScheduleItem;
import lorbetec.example.com.supplos_q_track_client.objects.Transaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's only way to its server: plain HTTP with JSON bodies. Each call blocks, so the screens
 * make them on background threads. A GET answered with anything but 200 throws; a POST returns
 * the status for the caller to judge.
 */
public class NetworkManager {
    /**
     * System property holding the server's address, read on every request. An https address works
     * the same way.
     */
    public static final String SERVER_URL = "server.url";
    /**
     * Used when the server.url property is unset. The path is appended to it directly, so a
     * trailing slash here would produce a double slash such as //machines.
     */
    private static final String DEFAULT_SERVER_URL = "http://localhost:8080";

    /**
     * Created lazily by getInstance. NetworkManager has no other fields, so threads sharing the
     * one instance share no request state.
     */
    private static NetworkManager instance;

    /**
     * synchronized so that two threads making the first call at the same time still get a single
     * instance.
     */
    public static synchronized NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    /**
     * Each array element must be an object with an int id and a string name. A missing or mistyped
     * key throws JSONException, and no machines are returned. An empty array gives an empty
     * result.
     */
    public Machine[] getMachines() throws Exception {
        return getObjects("/machines", json -> new Machine(json.getInt("id"), json.getString("name")))
                .toArray(new Machine[0]);
    }

    /**
     * Processes are keyed by a string code, not an int id.
     */
    public Process[] getProcesses() throws Exception {
        return getObjects("/processes", json -> new Process(json.getString("code"), json.getString("name")))
                .toArray(new Process[0]);
    }

    public DefectType[] getDefectTypes() throws Exception {
        return getObjects("/defect-types", json -> new DefectType(json.getInt("id"), json.getString("name")))
                .toArray(new DefectType[0]);
    }

    /**
     * The text comes from the part key rather than name.
     */
    public DefectPart[] getDefectParts() throws Exception {
        return getObjects("/defect-parts", json -> new DefectPart(json.getInt("id"), json.getString("part")))
                .toArray(new DefectPart[0]);
    }

    /**
     * The response must be a JSON object with a boolean active. A non-200 answer throws in get
     * rather than returning false.
     */
    public boolean jobOrderExistsAndActive(String jobOrderId) throws Exception {
        return new JSONObject(get("/job-orders/active?id=" + encode(jobOrderId))).getBoolean("active");
    }

    /**
     * ScheduleItem::new serves as the JsonReader, so each element object is handed to the
     * ScheduleItem constructor.
     */
    public ScheduleItem[] getJobOrderPendingScheduleItems(String jobOrderId) throws Exception {
        return getObjects("/job-orders/pending-schedule-items?id=" + encode(jobOrderId), ScheduleItem::new)
                .toArray(new ScheduleItem[0]);
    }

    public String[] getSourceLocations() throws Exception {
        return toStrings(new JSONArray(get("/locations/sources")));
    }

    /**
     * from is URL-encoded; for example, a location "Bay 2" goes out as from=Bay+2.
     */
    public String[] getDestinationLocations(String from) throws Exception {
        return toStrings(new JSONArray(get("/locations/destinations?from=" + encode(from))));
    }

    /**
     * Works like jobOrderExistsAndActive but reads the boolean registered.
     */
    public boolean documentIdIsRegistered(String documentId) throws Exception {
        return new JSONObject(get("/documents/registered?id=" + encode(documentId))).getBoolean("registered");
    }

    public Document getDocument(String documentId) throws Exception {
        // The whole response object is handed to Document.
        return new Document(new JSONObject(get("/documents?id=" + encode(documentId))));
    }

    /**
     * New schedule items, each with its document.
     */
    public int postScheduleItems(JSONArray scheduleItems) throws IOException {
        // Only the status is returned, and the response body is never read. Callers judge the code
        // themselves; a failure to connect throws IOException instead.
        return post("/schedule-items", scheduleItems.toString());
    }

    /**
     * Pending schedule items that now carry their document_id and operator_id.
     */
    public int postDocuments(JSONArray scheduleItems) throws IOException {
        return post("/documents", scheduleItems.toString());
    }

    public int postTransaction(Transaction transaction) throws IOException {
        // The body is transaction.toString(), so that method decides the JSON that is sent.
        return post("/transactions", transaction.toString());
    }

    /**
     * A separate interface instead of java.util.function.Function, because read must be able to
     * throw the checked JSONException that getInt and getString raise.
     */
    private interface JsonReader<T> {
        T read(JSONObject json) throws JSONException;
    }

    /**
     * GETs a JSON array of objects and turns each into a T.
     */
    private <T> ArrayList<T> getObjects(String path, JsonReader<T> reader) throws Exception {
        // get has already thrown on a non-200 status. A body that is not a JSON array throws
        // JSONException here.
        JSONArray json = new JSONArray(get(path));
        ArrayList<T> objects = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            objects.add(reader.read(json.getJSONObject(i)));
        }
        return objects;
    }

    /**
     * Elements are read by index, so the server's order is kept.
     */
    private static String[] toStrings(JSONArray json) throws JSONException {
        String[] strings = new String[json.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = json.getString(i);
        }
        return strings;
    }

    private static String encode(String value) throws IOException {
        // Escapes reserved characters, so a value cannot break the query string; for example,
        // "A&B" becomes "A%26B".
        return URLEncoder.encode(value, "UTF-8");
    }

    private String get(String path) throws IOException {
        HttpURLConnection connection = request("GET", path, null);
        try {
            // getResponseCode sends the request and reads the status line. Any code other than
            // 200, including 201 or 204, throws.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("GET " + path + " answered " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                // Reads the body in 4 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on exception alike, so the connection is released either way.
            connection.disconnect();
        }
    }

    private int post(String path, String body) throws IOException {
        HttpURLConnection connection = request("POST", path, body);
        try {
            // getResponseCode waits for the response, and the status is returned unchecked.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Opens a request to the server and sends the JSON body, if any.
     */
    private HttpURLConnection request(String method, String path, String body) throws IOException {
        URL url = new URL(System.getProperty(SERVER_URL, DEFAULT_SERVER_URL) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        // The connect timeout is 10 seconds and the read timeout 30. On expiry the call throws
        // SocketTimeoutException, which is an IOException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        // Only POST passes a body. setDoOutput must come before getOutputStream, and the body is
        // written here, before post reads the status.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                // try-with-resources closes the stream before the connection is returned.
                out.write(body.getBytes("UTF-8"));
            }
        }
        return connection;
    }
}
