package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the live-share session service (SessionApiClient): {@code /v2/session} create, get, rename, end;
 * {@code /users} join with the session's password, {@code /user} leave; {@code /messages} each upload kept as a group
 * with its sequence id and read back from a sequence id on; {@code /v2/reserved_session} reserves an id for a static
 * link, which a later create names as its sessionRefId. Answers carry the Date header; create answers the host's token in
 * the Authorization header, and every other session call must carry the host's or a joined user's token.
 * Loopback only, state in memory.
 */
public final class SessionService implements HttpHandler {
    /** A shared session as the service holds it. */
    public static final class Session {
        public final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        public final String hostToken = UUID.randomUUID().toString();
        public final Set<String> userTokens = ConcurrentHashMap.newKeySet();
        /** The uploads in the order they came: {seq, messages}. */
        public final List<JSONObject> groups = new CopyOnWriteArrayList<>();
        public String name, password, refId;
        public long expiry;
        public JSONObject created;
    }

    /** The live sessions by id. */
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** The ids reserved for static links, in the order they were reserved. */
    public final List<String> reserved = new CopyOnWriteArrayList<>();
    /** How long a new session lives, in milliseconds. */
    public volatile long lifetime = 3600_000L;
    /** Viewers a session takes, the host included. */
    public volatile int maxUsers = 6;

    /** Serves the session requests on the given server. */
    public SessionService register(HttpServer server) {
        server.createContext("/v2/", this);
        return this;
    }

    /** The live session with this id, or the one that took it as its reserved (static) id. */
    public Session find(String id) {
        Session session = sessions.get(id);
        if (session == null)
            for (Session s : sessions.values())
                if (id.equals(s.refId))
                    session = s;
        return session;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // "", v2, session | reserved_session[, {id}[, users | user | messages]]
        String[] path = exchange.getRequestURI().getPath().split("/");
        String method = exchange.getRequestMethod();
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        String hostToken = null;
        int status = 200;
        Object body = new JSONObject();
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject request = text.startsWith("{") ? new JSONObject(text) : null;
            if (path.length == 3 && "reserved_session".equals(path[2]) && "POST".equals(method)) {
                String id = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
                reserved.add(id);
                body = new JSONObject().put("id", id);
            } else if (path.length == 3 && "session".equals(path[2]) && "POST".equals(method)) {
                Session session = new Session();
                session.name = request.getString("sessionName");
                session.password = request.optString("password", "");
                session.refId = reserved.contains(request.optString("sessionRefId")) ? request.getString("sessionRefId") : null;
                session.expiry = System.currentTimeMillis() + lifetime;
                session.created = request;
                sessions.put(session.id, session);
                hostToken = session.hostToken;
                body = describe(session);
            } else if (path.length >= 4 && "session".equals(path[2])) {
                Session session = find(path[3]);
                String part = path.length > 4 ? path[4] : "";
                if (session == null) {
                    status = 404;
                } else if ("users".equals(part) && "POST".equals(method)) {
                    if (!session.password.isEmpty() && !session.password.equals(request.optString("password"))) {
                        status = 401;
                    } else if (session.userTokens.size() + 1 >= maxUsers) {
                        status = 403;
                    } else {
                        String user = UUID.randomUUID().toString();
                        session.userTokens.add(user);
                        body = new JSONObject().put("authToken", user).put("sessionId", session.id)
                                .put("sessionName", session.name).put("kappBoard", session.created.get("kappBoard"))
                                .putOpt("viewPort", session.created.opt("viewPort")).putOpt("canvas", session.created.opt("canvas"));
                    }
                } else if (!session.hostToken.equals(token) && !session.userTokens.contains(token)) {
                    status = 401;
                } else if ("user".equals(part) && "DELETE".equals(method)) {
                    session.userTokens.remove(token);
                } else if ("messages".equals(part) && "POST".equals(method)) {
                    JSONArray items = new JSONArray(text);
                    if (items.length() > 0)
                        synchronized (session.groups) {
                            session.groups.add(new JSONObject().put("seq", session.groups.size()).put("messages", items));
                        }
                } else if ("messages".equals(part) && "GET".equals(method)) {
                    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                    int from = Integer.parseInt(query.getOrDefault("sequenceId", "0"));
                    int limit = Integer.parseInt(query.getOrDefault("limit", "1000"));
                    JSONArray groups = new JSONArray();
                    for (JSONObject group : session.groups)
                        if (group.getInt("seq") >= from && groups.length() < limit)
                            groups.put(group);
                    body = groups;
                } else if (!part.isEmpty()) {
                    status = 404;
                } else if (!session.hostToken.equals(token) && !"GET".equals(method)) {
                    status = 401;
                } else if ("DELETE".equals(method)) {
                    sessions.remove(session.id);
                } else {
                    if ("PUT".equals(method) && request.has("sessionName"))
                        session.name = request.getString("sessionName");
                    body = describe(session);
                }
            } else {
                status = 404;
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = new JSONObject();
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        if (hostToken != null)
            exchange.getResponseHeaders().set("Authorization", hostToken);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject describe(Session session) throws JSONException {
        return new JSONObject().put("sessionId", session.id).put("sessionName", session.name)
                .put("expiry", session.expiry).put("userCount", session.userTokens.size() + 1)
                .put("maxUserCount", maxUsers).putOpt("sessionRefId", session.refId);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new ConcurrentHashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        return query;
    }

    /** Starts a loopback server with this service on the given port (0: any free port). */
    public static HttpServer start(int port, SessionService service) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        service.register(server);
        server.start();
        return server;
    }
}
