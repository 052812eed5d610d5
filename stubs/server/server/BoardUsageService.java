package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the cloud's board-usage service (BoardUsageClient): {@code GET /board/{boardId}} answers whether the
 * board is connected and in which session, as the last {@code POST /board/{boardId}} {isConnected, sessionId?} set it.
 * Loopback only, state in memory.
 */
public final class BoardUsageService implements HttpHandler {
    /** Each board's last reported usage, by board id. */
    public final Map<String, JSONObject> boards = new ConcurrentHashMap<>();

    /** Serves the board-usage requests on the given server. */
    public BoardUsageService register(HttpServer server) {
        server.createContext("/board/", this);
        return this;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String boardId = exchange.getRequestURI().getPath().substring("/board/".length());
        int status = 200;
        String body;
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                JSONObject usage = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                usage.getBoolean("isConnected");
                boards.put(boardId, usage);
                body = "{}";
            } else if ("GET".equals(exchange.getRequestMethod())) {
                JSONObject usage = boards.get(boardId);
                body = usage != null ? usage.toString() : "{\"isConnected\":false}";
            } else {
                status = 405;
                body = "{}";
            }
        } catch (JSONException e) {
            status = 400;
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Starts a loopback server with this service on the given port (0: any free port). */
    public static HttpServer start(int port, BoardUsageService service) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        service.register(server);
        server.start();
        return server;
    }

    /** For a manual run: all the app's stand-in web services on one port, {@code BoardUsageService [port]}. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, new BoardUsageService());
        new SessionService().register(server);
        new FirmwareService().register(server);
        new FeedbackService().register(server);
        new DriveService().register(server);
        new EvernoteService().register(server);
        System.out.println("Stand-in services on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
