// Replacement for the app's HTTP server (Constant.SERVER_URL, INSTA_URL, DATE_URL, IAP_VALIDATOR_URL):
// a small working server on 127.0.0.1 with the profiles of stubs/resources/stubs/profiles.json.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AppServer {
    private final HttpServer server;
    private final String base;
    private final Map<String, JSONObject> profiles = new HashMap<>();
    private final Set<String> paidTokens = new HashSet<>();
    private int lastOrder;

    public AppServer() throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        JSONArray data = new JSONArray(new String(read(AppServer.class.getResourceAsStream("profiles.json")), StandardCharsets.UTF_8).replace("{server}", base));
        for (int i = 0; i < data.length(); i++) {
            profiles.put(data.getJSONObject(i).getString("username"), data.getJSONObject(i));
        }
        route("/api/insta_2.php", params -> {
            JSONObject user = profile(params.get("username"));
            return user == null ? "{}" : new JSONObject().put("graphql", new JSONObject().put("user", user)).toString();
        });
        route("/api/smmv2_2.php", this::order);
        route("/api/date.php", params -> new JSONObject().put("date", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())).toString());
        route("/iap/cheaplike/onay.php", params -> new JSONObject().put("status", paid(params.get("token"))).toString());
        byte[] picture = read(AppServer.class.getResourceAsStream("picture.png"));
        server.createContext("/pictures/", exchange -> reply(exchange, "image/png", picture));
        server.start();
    }

    private interface Answer {
        String to(Map<String, String> params) throws JSONException;
    }

    private void route(String path, Answer answer) {
        server.createContext(path, exchange -> {
            try {
                reply(exchange, "application/json", answer.to(params(exchange)).getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }

    /** The given URL with this server in place of its scheme and host, keeping its path. */
    public String local(String url) {
        return url.replaceFirst("^https?://[^/]+", base);
    }

    /** What a store does when it is paid: marks the purchase token as real. */
    public synchronized void markPaid(String token) {
        paidTokens.add(token);
    }

    public synchronized JSONObject profile(String username) {
        return profiles.get(username);
    }

    private synchronized boolean paid(String token) {
        return paidTokens.contains(token);
    }

    /** Delivers an order to the post or profile its link names; a link that names nothing gets no order. */
    private synchronized String order(Map<String, String> params) throws JSONException {
        String[] link = params.get("link").replaceFirst("^https?://[^/]+/", "").split("/");
        int type = Integer.parseInt(params.get("order_type"));
        int quantity = Integer.parseInt(params.get("quantity"));
        JSONObject target;
        if (link[0].equals("p") && link.length > 1) {
            target = post(link[1]);
            if (target != null && type == 0) {
                add(target.getJSONObject("edge_liked_by"), "count", quantity);
            } else if (target != null && type == 3 && target.getString("__typename").equals("GraphVideo")) {
                add(target, "video_view_count", quantity);
            } else {
                target = null;
            }
        } else {
            target = (type == 1 || type == 2) ? profiles.get(link[0]) : null;
            if (target != null && type == 1) {
                add(target.getJSONObject("edge_followed_by"), "count", quantity);
            }
        }
        return target == null ? "{}" : new JSONObject().put("order", String.valueOf(++lastOrder)).toString();
    }

    private JSONObject post(String shortcode) throws JSONException {
        for (JSONObject user : profiles.values()) {
            JSONArray edges = user.getJSONObject("edge_owner_to_timeline_media").getJSONArray("edges");
            for (int i = 0; i < edges.length(); i++) {
                JSONObject node = edges.getJSONObject(i).getJSONObject("node");
                if (node.getString("shortcode").equals(shortcode)) {
                    return node;
                }
            }
        }
        return null;
    }

    private static void add(JSONObject object, String key, int quantity) throws JSONException {
        object.put(key, object.getInt(key) + quantity);
    }

    /** The query's and the form body's parameters. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }
}
