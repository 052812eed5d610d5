/*
 * Reads and writes whether a board is in use over HTTP at "<serverUrl>/board/<boardId>". A GET's
 * JSON body is parsed into a UsageResult, and a POST sends a JSON body with isConnected and an
 * optional sessionId. Transport goes through BaseClient's execute, readBody and setJsonBody. Any
 * transport, status, read or parse failure yields usageKnown=false or a false return, never an
 * exception.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Handler;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HardcodedNonLog")
public final class BoardUsageClient extends BaseClient {

    private static final String tag = SharedSessionUpdater.class.getSimpleName();

    public static final class UsageQuery extends RequestBase {

        public String boardId;

        @Override
        public final String toString() {
            return String.format(Locale.US, "boardId=%s", boardId);
        }
    }

    public static final class UsageUpdate extends RequestBase {

        public String boardId;

        public boolean inUse;

        public String sessionId;

        @Override
        public final String toString() {
            return String.format(Locale.US, "boardId=%s, inUse=%s, sessionId=%s", boardId, inUse,
                    sessionId);
        }
    }

    /**
     * inUse and sessionId carry meaning only when usageKnown is true.
     */
    public static final class UsageResult {

        public boolean usageKnown;
        public boolean inUse;
        public String sessionId;

        @Override
        public final String toString() {
            return usageKnown ? String
                    .format(Locale.US, "inUse=%s, sessionId=%s", inUse, sessionId) : "usageKnown="
                    + false;
        }
    }

    public BoardUsageClient() {
        this(HandlerProvider.getHandler(), null);
    }

    private BoardUsageClient(Handler handler, HttpClient client) {
        super(handler, null);
    }

    /**
     * A failure at any step returns early with usageKnown=false, so callers must check that flag
     * first.
     */
    public final UsageResult getBoardUsage(UsageQuery query) {

        Logger.debug(tag, "getBoardUsage: " + query);
        // Example: serverUrl "S" with boardId "b1" gives "S/board/b1".
        String url = String.format(Locale.US, "%s/board/%s", query.serverUrl, query.boardId);
        HttpGet request = new HttpGet(url);

        HttpResponse response = null;
        HttpFailure httpFailure = null;
        try {
            response = execute(query, request);
        } catch (HttpFailure failure) {
            httpFailure = failure;
        }

        UsageResult result = new UsageResult();
        if (httpFailure == null) {
            // Integer division keeps only the class of the status code. 204/100 is 2, so it counts
            // as known, while 404/100 is 4.
            result.usageKnown = response.getStatusLine().getStatusCode() / 100 == 2;
        } else {
            result.usageKnown = false;
        }

        // Parse response body.
        if (!result.usageKnown) {
            Logger.debug(tag, "getBoardUsage result: " + result);
            return result;
        }

        String body = null;
        try {
            // A read error makes usage unknown. The logged body is still null at this point.
            body = readBody(response);
        } catch (IOException e) {
            Logger.debug(tag, "joinSession result: " + body);
            result.usageKnown = false;
            return result;
        }

        try {
            JSONObject json = new JSONObject(body);
            // isConnected is required, and getBoolean throws if it is missing. sessionId is
            // optional and becomes null when absent.
            result.inUse = json.getBoolean("isConnected");
            result.sessionId = json.optString("sessionId", null);
        } catch (JSONException e) {
            // Both malformed JSON and a missing isConnected end here and downgrade the result to
            // unknown.
            Asserts.fail("Failed to parse response JSON", e);
            result.usageKnown = false;
        }

        return result;
    }

    /**
     * Returns true only for a 2xx response. An HttpFailure from execute gives false.
     */
    public final boolean setBoardUsage(UsageUpdate update) {
        Logger.debug(tag, "setBoardUsage: " + update);

        JSONObject json = new JSONObject();
        try {
            json.put("isConnected", update.inUse);
            // A null sessionId leaves the key out of the body rather than sending null.
            if (update.sessionId != null) {
                json.put("sessionId", update.sessionId);
            }
        } catch (JSONException e) {
            // JSONObject.put only throws for a null key or a non-finite number, neither of which
            // occurs here.
            throw new RuntimeException("Typo!!!", e);
        }
        String body = json.toString();

        String url = String.format(Locale.US, "%s/board/%s", update.serverUrl, update.boardId);
        final HttpPost request = new HttpPost(url);
        setJsonBody(request, body);

        HttpResponse response;
        try {
            response = execute(update, request);
        } catch (HttpFailure failure) {
            return false;
        }

        return response.getStatusLine().getStatusCode() / 100 == 2;
    }
}
