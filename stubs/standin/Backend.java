/*
 * Every request first waits latencyMillis, then is counted under the last segment of its path and
 * answered by answer while holding this object's monitor, the same lock the test accessors take,
 * so the shared JSON state changes one request at a time. A null reply, including one caused by a
 * JSONException, goes out as 404; byte arrays go out as PNG, JSONObject replies as JSON, anything
 * else as text. A trip is offered while it has no driver and is not closed, gets a driver through
 * oksafardriver.php or an accepting respond.php, and closes when cancelled or when viewed at step
 * 3 or later.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's servers, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers each path the app calls from its own in-memory state, seeded from stubs/backend-data.json.
 * Host.java points the app's https hosts at it. Payment by the passenger is not rebuilt: a test
 * records it with payOnline.
 */
public class Backend {
    private final HttpServer server;
    /** Answers requests side by side, as a real server does, so that a slow reply holds up no other. */
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final JSONObject data;
    private final Map<String, byte[]> uploads = new HashMap<>();
    /** How often each path was called. */
    private final Map<String, Integer> calls = new HashMap<>();
    /** How long each reply takes, as over a network; 0 unless a test sets it. */
    public volatile long latencyMillis;
    /** One plain placeholder map tile, served for every tile. */
    private final byte[] tile;

    public Backend() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend-data.json")), StandardCharsets.UTF_8));
        tile = Files.readAllBytes(Paths.get("stubs/tile.png"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(workers);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        workers.shutdownNow();
    }

    // ----- state, for the tests -----

    public synchronized JSONObject driver(String melicod) {
        JSONArray drivers = data.optJSONArray("drivers");
        for (int i = 0; i < drivers.length(); i++) {
            if (drivers.optJSONObject(i).optString("melicod").equals(melicod)) return drivers.optJSONObject(i);
        }
        return null;
    }

    public synchronized JSONObject trip(String id) {
        JSONArray trips = data.optJSONArray("trips");
        for (int i = 0; i < trips.length(); i++) {
            if (trips.optJSONObject(i).optString("id").equals(id)) return trips.optJSONObject(i);
        }
        return null;
    }

    public synchronized int calls(String name) {
        return calls.getOrDefault(name, 0);
    }

    /** Where the last search for trips (selcard.php) was made from. */
    public synchronized JSONObject search() {
        return data.optJSONObject("search");
    }

    /** The passenger's side: records that the trip was paid online. */
    public synchronized void payOnline(String tripId) throws JSONException {
        trip(tripId).put("paid", true);
    }

    private JSONObject activeTrip(String driverId) {
        JSONArray trips = data.optJSONArray("trips");
        for (int i = 0; i < trips.length(); i++) {
            JSONObject trip = trips.optJSONObject(i);
            if (trip.optString("driver").equals(driverId) && !trip.optBoolean("closed")) return trip;
        }
        return null;
    }

    private static boolean open(JSONObject trip) {
        return trip != null && trip.optString("driver").isEmpty() && !trip.optBoolean("closed");
    }

    private void assign(JSONObject trip, String driverId, String price, String level) throws JSONException {
        trip.put("driver", driverId).put("price", price).put("level", level).put("step", "0")
                .put("tavaghf", "0").put("tavaghoftime", "0");
    }

    // ----- HTTP -----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Thread.sleep(latencyMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Object reply;
        try {
            String name = path.substring(path.lastIndexOf('/') + 1);
            synchronized (this) {
                calls.merge(name, 1, Integer::sum);
                reply = answer(name, path, query(exchange.getRequestURI().getRawQuery()), body, contentType);
            }
        } catch (JSONException e) {
            reply = null;
        }
        byte[] out = reply instanceof byte[] ? (byte[]) reply
                : String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
        int status = reply == null ? 404 : 200;
        exchange.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "image/png"
                : reply instanceof JSONObject ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object answer(String name, String path, Map<String, String> query, byte[] body, String contentType)
            throws JSONException {
        Map<String, String> form = contentType.startsWith("application/x-www-form-urlencoded")
                ? query(new String(body, StandardCharsets.UTF_8)) : new HashMap<>();
        JSONObject json = contentType.startsWith("application/json") && body.length > 0
                ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
        if (path.contains("/tiles/")) return tile;
        if (path.contains("/uploads/")) return uploads.get(path.substring(path.indexOf("/uploads/") + 1));
        switch (name) {
            case "driverlogin.php": {
                JSONObject driver = driver(form.get("pass"));
                return driver != null && driver.optString("phone").equals(form.get("phone")) ? "1" : "0";
            }
            case "poshtibani.php":
                return data.optString("support");
            case "seldriver.php": {
                JSONObject driver = driver(form.get("iddriver"));
                return driver == null ? "[]" : new JSONArray().put(new JSONObject().put("mojodi", driver.optString("balance")));
            }
            case "setdriveronline.php": {
                // No wanted state is sent: each call flips the driver's status.
                JSONObject driver = driver(form.get("iddriver"));
                if (driver == null) return "0";
                driver.put("online", driver.optString("online").equals("1") ? "0" : "1");
                return driver.optString("online");
            }
            case "selcard.php": {
                // where the driver searched from, as the app sends it
                data.put("search", new JSONObject().put("lat", form.get("driver_lat")).put("lng", form.get("driver_lng")));
                JSONArray open = new JSONArray();
                JSONArray trips = data.optJSONArray("trips");
                for (int i = 0; i < trips.length(); i++) {
                    if (open(trips.optJSONObject(i))) open.put(trips.optJSONObject(i));
                }
                return open;
            }
            case "oksafardriver.php": {
                JSONObject trip = trip(form.get("idsafar"));
                if (!open(trip) || driver(form.get("iddriver")) == null) return "0";
                assign(trip, form.get("iddriver"), form.get("price").replaceAll("[^0-9]", ""), form.get("level"));
                return "1";
            }
            case "viewsafardriver.php": {
                JSONObject trip = activeTrip(form.get("iddriver"));
                if (trip == null) return "0";
                JSONObject view = new JSONObject().put("idsafar", trip.optString("id"));
                for (String key : new String[]{"startlat", "startlang", "startaddress", "endlat", "endlang", "endaddress",
                        "level", "phone", "fullname", "price", "date", "step", "fullnamenew", "phonenew", "tavaghf",
                        "tavaghoftime", "akharadress", "akharnlat", "akharlang", "gocame"}) {
                    view.put(key, trip.optString(key));
                }
                // A finished trip is reported once more, so the app sees its end, then closed.
                if (trip.optInt("step") >= 3) trip.put("closed", true);
                return new JSONArray().put(view);
            }
            case "upsteptravel.php": {
                JSONObject trip = trip(form.get("idsafar"));
                if (trip == null || !trip.optString("driver").equals(form.get("iddriver"))) return "0";
                trip.put("step", form.get("step"));
                return "1";
            }
            case "startbreak.php": {
                // step "2": the waiting clock runs; "1": it stopped, time holding its seconds.
                JSONObject trip = trip(form.get("idsafar"));
                if (trip == null) return "سفر یافت نشد";
                trip.put("tavaghf", form.get("step")).put("tavaghoftime", form.get("time"));
                return form.get("step").equals("2") ? "زمان توقف آغاز شد" : "زمان توقف ثبت شد: " + form.get("time") + " ثانیه";
            }
            case "cancelsafar2.php": {
                JSONObject trip = trip(form.get("idsafar"));
                if (trip == null || trip.optString("driver").isEmpty() || trip.optBoolean("closed")) return "0";
                trip.put("closed", true).put("cancelled", true);
                return "1";
            }
            case "checkpardakht.php": {
                JSONObject trip = trip(form.get("idsafar"));
                return trip != null && trip.optBoolean("paid") ? "online" : "naghdi";
            }
            case "malidriver.php":
                return json.has("melicod") ? settle(json) : finance(driver(query.get("melicod")));
            case "get_driver.php": {
                JSONObject driver = driver(query.get("melicod"));
                if (driver == null) return new JSONObject();
                return new JSONObject(driver.optJSONObject("profile").toString())
                        .put("melicod", driver.optString("melicod")).put("phone", driver.optString("phone"));
            }
            case "update_driver.php":
                return updateDriver(contentType, body);
            case "pishinedriver.php": {
                JSONObject driver = driver(form.get("iddriver"));
                if (driver == null) return "[]";
                JSONObject profile = driver.optJSONObject("profile");
                JSONArray past = new JSONArray();
                JSONArray trips = data.optJSONArray("trips");
                for (int i = 0; i < trips.length(); i++) {
                    JSONObject trip = trips.optJSONObject(i);
                    if (!trip.optString("driver").equals(driver.optString("melicod")) || trip.optInt("step") < 3) continue;
                    past.put(new JSONObject().put("idsafar", trip.optString("id")).put("fullname", profile.optString("fullname"))
                            .put("picurl", "https://driver-portal.example/" + profile.optString("picurl"))
                            .put("namecar", profile.optString("namecar")).put("price", trip.optString("price"))
                            .put("startaddress", trip.optString("startaddress")).put("endaddress", trip.optString("endaddress"))
                            .put("date", trip.optString("date")).put("time", trip.optString("time"))
                            .put("level", trip.optString("level")));
                }
                return past;
            }
            case "check-trips.php": {
                JSONObject driver = driver(json.optString("driver_id"));
                if (driver == null) return new JSONObject().put("success", false).put("message", "راننده یافت نشد");
                if (json.has("driver_lat")) driver.put("lat", json.optDouble("driver_lat")).put("lng", json.optDouble("driver_lng"));
                JSONArray trips = data.optJSONArray("trips");
                for (int i = 0; i < trips.length(); i++) {
                    JSONObject trip = trips.optJSONObject(i);
                    JSONArray answered = trip.optJSONArray("answered");
                    if (!open(trip) || (answered != null && answered.toString().contains("\"" + driver.optString("melicod") + "\""))) continue;
                    return new JSONObject().put("success", true).put("has_new_trip", true).put("message", "سفر جدید")
                            .put("trip", nested(trip));
                }
                return new JSONObject().put("success", true).put("has_new_trip", false).put("message", "سفر جدیدی یافت نشد");
            }
            case "respond.php": {
                JSONObject trip = trip(json.optString("trip_id"));
                String driverId = json.optString("driver_id");
                if (!open(trip) || driver(driverId) == null) {
                    return new JSONObject().put("success", false).put("message", "این سفر دیگر در دسترس نیست");
                }
                if (json.optString("action").equals("accept")) {
                    assign(trip, driverId, trip.optString("userprice"), "2");
                    return new JSONObject().put("success", true).put("message", "سفر به شما واگذار شد");
                }
                if (trip.optJSONArray("answered") == null) trip.put("answered", new JSONArray());
                trip.optJSONArray("answered").put(driverId);
                return new JSONObject().put("success", true).put("message", "سفر رد شد");
            }
            case "mapurl.php":
                return "https://tiles.standin/tiles/";
            default:
                return null;
        }
    }

    /** A trip in the nested shape of check-trips.php. */
    private JSONObject nested(JSONObject trip) throws JSONException {
        return new JSONObject().put("trip_id", trip.optInt("id")).put("user_id", trip.optString("phone")).put("status", "pending")
                .put("pickup_location", new JSONObject().put("latitude", trip.optDouble("startlat"))
                        .put("longitude", trip.optDouble("startlang")).put("address", trip.optString("startaddress")))
                .put("destination", new JSONObject().put("latitude", trip.optDouble("endlat"))
                        .put("longitude", trip.optDouble("endlang")).put("address", trip.optString("endaddress")))
                .put("final_destination", trip.optString("akharadress").isEmpty() ? JSONObject.NULL : new JSONObject()
                        .put("latitude", trip.optDouble("akharnlat")).put("longitude", trip.optDouble("akharlang"))
                        .put("address", trip.optString("akharadress")))
                .put("pricing", new JSONObject().put("user_price", trip.optInt("userprice"))
                        .put("eltaxi_price", trip.optInt("userprice") * data.optInt("porsant_percent") / 100))
                .put("trip_info", new JSONObject().put("date", trip.optString("date")).put("time", trip.optString("time"))
                        .put("car_model", trip.optString("car_model")).put("service_level", trip.optString("service_level"))
                        .put("unique_code", trip.optString("unique_code")))
                .put("passenger_info", new JSONObject().put("phone", trip.optString("phone")).put("full_name", trip.optString("fullname")));
    }

    /** Stores the fields and pictures of a multipart profile update for the driver it names. */
    private JSONObject updateDriver(String contentType, byte[] body) throws JSONException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4, part.length() - 2);
            if (part.substring(0, headerEnd).contains("filename=")) {
                files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        JSONObject driver = driver(fields.remove("melicod"));
        if (driver == null) return new JSONObject().put("success", false).put("sql", "");
        JSONObject profile = driver.optJSONObject("profile");
        StringBuilder sql = new StringBuilder("UPDATE drivers SET ");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String key = field.getKey().equals("cart-bank") ? "cartbank" : field.getKey();
            profile.put(key, field.getValue());
            sql.append(key).append("='").append(field.getValue()).append("', ");
        }
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String path = "uploads/" + driver.optString("melicod") + "/" + file.getKey() + ".jpg";
            uploads.put(path, file.getValue());
            profile.put(file.getKey(), path);
            sql.append(file.getKey()).append("='").append(path).append("', ");
        }
        sql.setLength(sql.length() - 2);
        sql.append(" WHERE melicod='").append(driver.optString("melicod")).append("'");
        return new JSONObject().put("success", true).put("sql", sql.toString());
    }

    private JSONObject finance(JSONObject driver) throws JSONException {
        if (driver == null) return new JSONObject().put("success", false).put("error", "راننده یافت نشد");
        JSONArray settlements = driver.optJSONArray("settlements");
        JSONArray transactions = driver.optJSONArray("transactions");
        JSONArray recent = new JSONArray();
        for (int i = transactions.length() - 1; i >= 0; i--) recent.put(transactions.get(i));
        return new JSONObject().put("balance", driver.optLong("balance"))
                .put("porsant_percent", data.optInt("porsant_percent"))
                .put("settleable_amount", driver.optLong("balance"))
                .put("last_settlement", settlements.length() == 0 ? JSONObject.NULL : settlements.get(settlements.length() - 1))
                .put("recent_transactions", recent);
    }

    /** A settlement request: granted when the driver has that amount to settle. */
    private JSONObject settle(JSONObject request) throws JSONException {
        JSONObject driver = driver(request.optString("melicod"));
        long amount = request.optLong("amount");
        if (driver == null || amount <= 0 || amount > driver.optLong("balance")) {
            return new JSONObject().put("success", false).put("error", "مبلغی برای تسویه وجود ندارد");
        }
        String date = now();
        driver.put("balance", driver.optLong("balance") - amount);
        driver.optJSONArray("settlements").put(new JSONObject().put("request_date", date).put("amount", amount));
        driver.optJSONArray("transactions").put(new JSONObject().put("type", "برداشت").put("description", "درخواست تسویه حساب")
                .put("transaction_date", date).put("amount", String.valueOf(amount)).put("category", "settlement")
                .put("status", "در انتظار"));
        return new JSONObject().put("success", true);
    }

    // ----- helpers -----

    private static String now() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null) return map;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
