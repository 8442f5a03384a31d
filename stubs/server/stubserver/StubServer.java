// Stand-in for the app's web API and for Twitter's statuses/update, which can't be had here: a
// small HTTP server on loopback that keeps devices and tweets in memory and serves the incidents
// of incidents.json beside it. Run by hand: see README.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    private static final String[] DEVICE_SETTINGS = {"push_token", "incident_radius",
            "minor_pushes", "moderate_pushes", "severe_pushes", "roadworks_pushes",
            "road_filter", "enable_notifications"};
    private static final Pattern DEVICE = Pattern.compile("/devices/([^/]+)\\.json");
    private static final Pattern LOCATION = Pattern.compile("/devices/backgroundlocation/([^/]+)\\.json");
    private static final Pattern INCIDENTS = Pattern.compile("/incidents/([^/]+)/([^/]+)/([^/]+)/([^/]+)\\.json");
    private static final Pattern PUSH_UPDATES = Pattern.compile("/push_updates/([^/]+)\\.json");

    /** Devices by uuid. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** Tweets posted, in order, as answered. */
    public final List<JSONObject> tweets = Collections.synchronizedList(new ArrayList<>());
    private final JSONArray incidents;
    private final HttpServer server;
    private int lastId;

    public StubServer(int port) throws IOException, JSONException {
        incidents = new JSONArray(new String(Files.readAllBytes(
                Paths.get("stubs/server/stubserver/incidents.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stub server on 127.0.0.1:" + stub.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Object[] answer;
        try {
            answer = answer(method, path, read(exchange.getRequestBody()));
        } catch (JSONException | IllegalArgumentException e) {
            answer = new Object[] {400, error(e.getMessage())};
        }
        int status = (Integer) answer[0];
        byte[] body = answer[1].toString().getBytes(StandardCharsets.UTF_8);
        System.out.println("stub server: " + method + " " + path + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object[] answer(String method, String path, String body) throws JSONException {
        Matcher m;
        if (method.equals("POST") && path.equals("/devices.json")) {
            return createDevice(new JSONObject(body).getJSONObject("device"));
        } else if (method.equals("PUT") && (m = LOCATION.matcher(path)).matches()) {
            JSONObject device = devices.get(m.group(1));
            if (device == null)
                return new Object[] {404, error("unknown device")};
            JSONObject location = new JSONObject(body).getJSONObject("device");
            device.put("latitude", location.getDouble("latitude"));
            device.put("longitude", location.getDouble("longitude"));
            return new Object[] {200, new JSONObject().put("device", device)};
        } else if (method.equals("PUT") && (m = DEVICE.matcher(path)).matches()) {
            JSONObject device = devices.get(m.group(1));
            if (device == null)
                return new Object[] {404, error("unknown device")};
            JSONObject changes = new JSONObject(body).getJSONObject("device");
            for (String key : DEVICE_SETTINGS) {
                if (changes.has(key))
                    device.put(key, changes.get(key));
            }
            return new Object[] {200, new JSONObject().put("device", device)};
        } else if (method.equals("GET") && (m = INCIDENTS.matcher(path)).matches()) {
            return new Object[] {200, near(Double.parseDouble(m.group(2)),
                    Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4)), null)};
        } else if (method.equals("GET") && (m = PUSH_UPDATES.matcher(path)).matches()) {
            JSONObject device = devices.get(m.group(1));
            if (device == null)
                return new Object[] {404, error("unknown device")};
            if (!device.getBoolean("enable_notifications") || !device.has("latitude"))
                return new Object[] {200, new JSONArray()};
            return new Object[] {200, near(device.getDouble("latitude"),
                    device.getDouble("longitude"), device.getDouble("incident_radius"), device)};
        } else if (method.equals("POST") && path.equals("/1.1/statuses/update.json")) {
            return postTweet(body);
        }
        return new Object[] {404, error("no such resource")};
    }

    private Object[] createDevice(JSONObject details) throws JSONException {
        String uuid = details.optString("uuid");
        if (uuid.isEmpty())
            return new Object[] {400, error("uuid is missing")};
        if (devices.containsKey(uuid))
            return new Object[] {422, error("uuid has already been taken")};
        // A new device gets the app's own defaults until its settings are uploaded.
        JSONObject device = new JSONObject().put("id", ++lastId).put("uuid", uuid)
                .put("push_token", details.optString("push_token")).put("os", details.optString("os"))
                .put("incident_radius", 70).put("minor_pushes", false).put("moderate_pushes", true)
                .put("severe_pushes", true).put("roadworks_pushes", false).put("road_filter", "")
                .put("enable_notifications", true);
        devices.put(uuid, device);
        return new Object[] {201, new JSONObject().put("device", device)};
    }

    /** The incidents within radius miles of a point; for a device, only those it asks to push. */
    private JSONArray near(double latitude, double longitude, double radius, JSONObject device)
            throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < incidents.length(); i++) {
            JSONObject incident = incidents.getJSONObject(i);
            if (miles(latitude, longitude, incident.getDouble("latitude"),
                    incident.getDouble("longitude")) <= radius
                    && (device == null || pushed(device, incident)))
                found.put(incident);
        }
        return found;
    }

    private static boolean pushed(JSONObject device, JSONObject incident) throws JSONException {
        String filter = device.getString("road_filter").toLowerCase(Locale.ROOT);
        if (!incident.getString("title").toLowerCase(Locale.ROOT).contains(filter))
            return false;
        if (incident.getString("category").equals("roadworks"))
            return device.getBoolean("roadworks_pushes");
        String flag = incident.getString("severity") + "_pushes";
        return device.has(flag) && device.getBoolean(flag);
    }

    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Twitter's statuses/update: a form post of status and in_reply_to_status_id. */
    private Object[] postTweet(String form) throws JSONException {
        // Request headers are never read, so this accepts posts without an OAuth signature, unlike
        // Twitter, which rejects unauthenticated statuses/update calls.
        JSONObject tweet = new JSONObject();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                tweet.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        // Only a missing or empty status is refused. A status identical to an earlier one is
        // stored again here, whereas Twitter refuses duplicate statuses.
        if (tweet.optString("status").isEmpty()) {
            return new Object[] {403, new JSONObject().put("errors", new JSONArray().put(
                    new JSONObject().put("code", 170)
                            .put("message", "Missing required parameter: status."))).toString()};
        }
        SimpleDateFormat twitterDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        twitterDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Ids count up from the number of stored tweets: the first post gets 2000000000000000001
        // and the next gets ...002. Twitter's ids are not assigned in sequence like this. When no
        // reply id is sent, in_reply_to_status_id is -1, where Twitter gives null.
        JSONObject status = new JSONObject().put("id", 2000000000000000000L + tweets.size() + 1)
                .put("text", tweet.getString("status"))
                .put("in_reply_to_status_id", Long.parseLong(tweet.optString("in_reply_to_status_id", "-1")))
                .put("created_at", twitterDate.format(new Date()));
        tweets.add(status);
        // The answer holds only id, text, in_reply_to_status_id and created_at. Twitter's tweet
        // object has many more fields, such as the user.
        return new Object[] {200, status};
    }

    private static String error(String message) {
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
