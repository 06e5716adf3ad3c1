/*
 * STAND-IN for the shop-floor tracking server, which can't be had here. It answers the requests
 * that network.NetworkManager makes, and no others, from the data in data.json beside this file,
 * and keeps what is posted in memory so that later answers change. The start and the tests run
 * it in their own JVM on a free loopback port and point the app's server.url setting at it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, JSONObject> jobOrders = new LinkedHashMap<>();
    private final JSONArray scheduleItems;
    private final Map<String, JSONObject> documents = new LinkedHashMap<>();

    /**
     * Starts a server with a fresh copy of data.json and points server.url at it.
     */
    public static StubServer start() throws IOException, JSONException {
        StubServer stub = new StubServer();
        stub.server.start();
        System.setProperty("server.url", stub.url());
        return stub;
    }

    private StubServer() throws IOException, JSONException {
        try (InputStream in = StubServer.class.getResourceAsStream("data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray jobOrderArray = data.getJSONArray("job_orders");
        for (int i = 0; i < jobOrderArray.length(); i++) {
            jobOrders.put(jobOrderArray.getJSONObject(i).getString("id"), jobOrderArray.getJSONObject(i));
        }
        scheduleItems = data.getJSONArray("schedule_items");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String id = query == null ? "" : URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8");
        int status = 200;
        Object body;
        try {
            switch (route) {
                case "GET /machines":
                case "GET /processes":
                case "GET /defect-types":
                case "GET /defect-parts":
                    body = data.get(route.substring(5).replace('-', '_'));
                    break;
                case "GET /locations/sources":
                    body = new JSONArray();
                    for (Iterator<String> keys = data.getJSONObject("locations").keys(); keys.hasNext(); ) {
                        ((JSONArray) body).put(keys.next());
                    }
                    break;
                case "GET /locations/destinations":
                    body = data.getJSONObject("locations").optJSONArray(id);
                    body = body == null ? new JSONArray() : body;
                    break;
                case "GET /job-orders/active":
                    body = new JSONObject().put("active", jobOrders.containsKey(id) && jobOrders.get(id).getBoolean("active"));
                    break;
                case "GET /job-orders/pending-schedule-items":
                    body = pending(id);
                    break;
                case "GET /documents/registered":
                    body = new JSONObject().put("registered", documents.containsKey(id));
                    break;
                case "GET /documents":
                    body = documents.get(id);
                    status = body == null ? 404 : 200;
                    break;
                case "POST /schedule-items":
                    status = addScheduleItems(new JSONArray(read(exchange)));
                    body = "";
                    break;
                case "POST /documents":
                    status = addDocuments(new JSONArray(read(exchange)));
                    body = "";
                    break;
                case "POST /transactions":
                    JSONObject transaction = new JSONObject(read(exchange));
                    JSONObject document = documents.get(transaction.getString("document_id"));
                    status = document == null ? 404 : 200;
                    if (document != null) {
                        document.getJSONArray("transactions").put(transaction);
                        document.put("updated_at", transaction.getString("updated_at"));
                    }
                    body = "";
                    break;
                default:
                    status = 404;
                    body = "";
            }
        } catch (JSONException e) {
            status = 400;
            body = e.getMessage();
        }
        byte[] bytes = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private JSONArray pending(String jobOrderId) throws JSONException {
        JSONArray pending = new JSONArray();
        for (int i = 0; i < scheduleItems.length(); i++) {
            JSONObject item = scheduleItems.getJSONObject(i);
            if (item.getString("job_order_id").equals(jobOrderId) && !item.has("document_id")) {
                pending.put(item);
            }
        }
        return pending;
    }

    /**
     * New schedule items, each naming its document: all are stored, or none when one names an
     * unknown job order (404) or an already registered document (409).
     */
    private int addScheduleItems(JSONArray items) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!jobOrders.containsKey(item.getString("job_order_id"))) {
                return 404;
            }
            if (documents.containsKey(item.getString("document_id"))) {
                return 409;
            }
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            item.put("id", scheduleItems.length() + 1);
            scheduleItems.put(item);
            register(item);
        }
        return 200;
    }

    /**
     * Stored pending schedule items, by id, that now carry document_id and operator_id: all are
     * paired, or none when one is unknown or no longer pending (404) or names an already
     * registered document (409).
     */
    private int addDocuments(JSONArray items) throws JSONException {
        JSONObject[] stored = new JSONObject[items.length()];
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            for (int j = 0; j < scheduleItems.length(); j++) {
                if (scheduleItems.getJSONObject(j).getInt("id") == item.getInt("id")) {
                    stored[i] = scheduleItems.getJSONObject(j);
                }
            }
            if (stored[i] == null || stored[i].has("document_id")) {
                return 404;
            }
            if (documents.containsKey(item.getString("document_id"))) {
                return 409;
            }
        }
        for (int i = 0; i < items.length(); i++) {
            stored[i].put("document_id", items.getJSONObject(i).getString("document_id"));
            stored[i].put("operator_id", items.getJSONObject(i).getString("operator_id"));
            register(stored[i]);
        }
        return 200;
    }

    private void register(JSONObject item) throws JSONException {
        JSONObject jobOrder = jobOrders.get(item.getString("job_order_id"));
        documents.put(item.getString("document_id"), new JSONObject()
                .put("id", item.getString("document_id"))
                .put("operator_id", item.getString("operator_id"))
                .put("job_order_id", item.getString("job_order_id"))
                .put("part_no", jobOrder.getString("part_no"))
                .put("standard_cycle_time", jobOrder.get("standard_cycle_time"))
                .put("quantity", item.getInt("quantity"))
                .put("transactions", new JSONArray())
                .put("created_at", item.optString("created_at"))
                .put("updated_at", item.optString("updated_at")));
    }
}
