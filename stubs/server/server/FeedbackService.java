package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for HockeyApp's feedback service as HockeySDK 3.6.2's feedback screen calls it (under the base URL that
 * FeedbackManager.register takes): {@code POST /api/2/apps/{appId}/feedback/} opens a thread with a message,
 * {@code PUT .../feedback/{token}/} adds one, {@code GET .../feedback/{token}/} reads the thread. Messages are the
 * form fields sent (name, email, subject, text, bundle_*, os_version, oem, model). Loopback only, state in memory.
 */
public final class FeedbackService implements HttpHandler {
    /** Every message received, in the form the service answers it. */
    public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    private final Map<String, JSONArray> threads = new ConcurrentHashMap<>();

    /** Serves the feedback requests on the given server. */
    public FeedbackService register(HttpServer server) {
        server.createContext("/api/2/apps/", this);
        return this;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // "", api, 2, apps, {appId}, feedback[, {token}]
        String[] path = exchange.getRequestURI().getPath().split("/");
        String token = path.length > 6 ? path[6] : null;
        int status = 200;
        String body;
        try {
            if (path.length < 6 || !"feedback".equals(path[5]))
                throw new JSONException("not a feedback request");
            if (token == null && !"GET".equals(exchange.getRequestMethod())) {
                token = UUID.randomUUID().toString().replace("-", "");
                threads.put(token, new JSONArray());
            }
            JSONArray thread = token != null ? threads.get(token) : null;
            if (thread == null)
                throw new JSONException("no feedback thread " + token);
            if (!"GET".equals(exchange.getRequestMethod())) {
                JSONObject message = new JSONObject();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                        message.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
                message.put("id", messages.size() + 1).put("token", token).put("app_id", path[4]).put("via", 1)
                        .put("created_at", String.format("%tFT%<tTZ", System.currentTimeMillis()))
                        .put("user_string", message.optString("name")).put("clean_text", message.optString("text"))
                        .put("attachments", new JSONArray());
                thread.put(message);
                messages.add(message);
            }
            JSONObject first = thread.getJSONObject(0);
            body = new JSONObject().put("status", "success").put("token", token)
                    .put("feedback", new JSONObject().put("id", first.getInt("id")).put("name", first.optString("name"))
                            .put("email", first.optString("email")).put("created_at", first.getString("created_at"))
                            .put("messages", thread)).toString();
        } catch (JSONException e) {
            status = 404;
            body = "{\"status\":\"error\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
