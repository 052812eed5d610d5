package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the firmware update service (LiveBoardActivity.downloadFirmware, FirmwareDownloader):
 * {@code GET /firmware?boardModel=&componentId=&componentVersion=&clientType=} answers the newest published release of
 * that board model and component when it is newer than the version asked about (a one-element JSON array whose
 * firmwareInfo.update.url points back here), else 204; {@code GET /firmware/files/{name}} serves a release's file: a
 * 40-byte header (the MD5 of the rest in hex, space-padded) and the image. Loopback only, state in memory.
 */
public final class FirmwareService implements HttpHandler {
    /** A published firmware image. */
    public static final class Release {
        public final long boardModel;
        public final String componentId, version, fileName;
        public final boolean wiDiPreferrable;
        public final byte[] file;
        /** The recommendation message shown instead of the update, if any (FirmwareInfo.RecommendationMessage). */
        public JSONObject recommendation;

        Release(long boardModel, String componentId, String version, String fileName, boolean wiDiPreferrable, byte[] image) {
            this.boardModel = boardModel;
            this.componentId = componentId;
            this.version = version;
            this.fileName = fileName;
            this.wiDiPreferrable = wiDiPreferrable;
            byte[] header = String.format("%-40s", hex(md5(image))).getBytes(StandardCharsets.US_ASCII);
            file = new byte[header.length + image.length];
            System.arraycopy(header, 0, file, 0, header.length);
            System.arraycopy(image, 0, file, header.length, image.length);
        }
    }

    private final Map<String, Release> newest = new ConcurrentHashMap<>(), files = new ConcurrentHashMap<>();

    /** Serves the firmware check and the files on the given server. */
    public FirmwareService register(HttpServer server) {
        server.createContext("/firmware", this);
        return this;
    }

    /** Publishes an image as the newest release of a board model's component; returns it with its served file. */
    public Release publish(long boardModel, String componentId, String version, String fileName, boolean wiDiPreferrable, byte[] image) {
        Release release = new Release(boardModel, componentId, version, fileName, wiDiPreferrable, image);
        newest.put(boardModel + "/" + componentId, release);
        files.put(fileName, release);
        return release;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/firmware/files/")) {
            Release release = files.get(path.substring("/firmware/files/".length()));
            send(exchange, release != null ? 200 : 404, release != null ? release.file : new byte[0], "application/octet-stream");
            return;
        }
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw != null ? raw.split("&") : new String[0]) {
            int at = pair.indexOf('=');
            if (at > 0) {
                query.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
        }
        Release release = newest.get(query.get("boardModel") + "/" + query.get("componentId"));
        String asked = query.get("componentVersion");
        if (release == null || asked == null || compare(release.version, asked) <= 0) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        try {
            JSONObject update = new JSONObject().put("url", "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + "/firmware/files/" + release.fileName).put("WiDiPreferrable", release.wiDiPreferrable);
            JSONObject info = new JSONObject().put("boardModel", Long.toString(release.boardModel))
                    .put("componentId", release.componentId).put("componentVersion", release.version)
                    .put("firmwareInfo", new JSONObject().put("update", update)
                            .putOpt("recommendationMessage", release.recommendation).toString());
            send(exchange, 200, new JSONArray().put(info).toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Orders dotted versions ("2.3.10" after "2.3.9"). */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Long.parseLong(x[i].trim()) : 0, q = i < y.length ? Long.parseLong(y[i].trim()) : 0;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static byte[] md5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }
}
