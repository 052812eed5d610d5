/*
 * Wraps a session web service's v2 endpoints. Each public method builds a URI from the request's
 * server URL and usually its session id, adds the Authorization header where the call needs one,
 * and sends through the inherited execute. It then turns either the HTTP status code or a caught
 * HttpFailure into a SessionStatus. Create, get and update replies share parseSessionResponse,
 * while join, message and reservation calls parse their own bodies. Outgoing ink items become JSON
 * in addMessages and incoming JSON becomes items again in getMessages, with every timestamp
 * shifted by the request's timeChange and server time read from the Date response header.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Handler;

import com.fendevio.protocol.CircleShape;
import com.fendevio.protocol.CurvePath;
import com.fendevio.protocol.InkMessage;
import com.fendevio.protocol.LinePath;
import com.fendevio.protocol.StrokeBegin;
import com.fendevio.protocol.StrokeEnd;
import com.fendevio.protocol.Viewport;
import com.norletor.kapp.util.TimedSnapshot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HardcodedNonLog")
public class SessionApiClient extends BaseClient {

    /**
     * Outcome of every call: the HTTP-level values come from statusFromCode, the transport-level
     * ones from failureStatus, and SUCCESS survives only if the body was also read and parsed
     * where the method needs it.
     */
    public static enum SessionStatus {
        SUCCESS,
        SESSION_NOT_FOUND,
        INVALID_PASSWORD,
        INVALID_AUTH_TOKEN,
        USER_LIMIT_EXCEEDED,
        INTERNAL_ERROR,
        SERVICE_NOT_FOUND,
        NO_RESPONSE,
        INTERNAL_SERVER_ERROR
    }

    private static final String LOG_TAG = SessionApiClient.class.getSimpleName();

    /**
     * The specific 4xx codes are tested before the range checks, so 404 becomes SESSION_NOT_FOUND
     * instead of falling into the generic failure branch. Worked examples: 401 gives
     * INVALID_AUTH_TOKEN, 403 gives USER_LIMIT_EXCEEDED, 503 gives 503/100 = 5 so
     * INTERNAL_SERVER_ERROR, 302 gives 3 so it asserts and returns INTERNAL_ERROR, and 204 gives 2
     * so SUCCESS.
     */
    private static SessionStatus statusFromCode(int code) {
        SessionStatus status;

        if (code == HttpStatus.SC_UNAUTHORIZED) {
            status = SessionStatus.INVALID_AUTH_TOKEN;
        } else if (code == HttpStatus.SC_FORBIDDEN) {
            status = SessionStatus.USER_LIMIT_EXCEEDED;
        } else if (code == HttpStatus.SC_NOT_FOUND) {
            status = SessionStatus.SESSION_NOT_FOUND;
        } else if (code / 100 == 5) { // server error
            status = SessionStatus.INTERNAL_SERVER_ERROR;
        } else if (code / 100 != 2) { // not any kind of success
            Asserts.fail("Status code: " + code, null);
            status = SessionStatus.INTERNAL_ERROR;
        } else {
            status = SessionStatus.SUCCESS;
        }
        return status;
    }

    /**
     * Maps the transport failure reason one to one onto the matching SessionStatus; for any other
     * reason it asserts and leaves the returned status as null.
     */
    private static SessionStatus failureStatus(HttpFailure f) {
        SessionStatus status = null;
        switch (f.reason) {
            case NO_RESPONSE:
                status = SessionStatus.NO_RESPONSE;
                break;
            case SERVICE_NOT_FOUND:
                status = SessionStatus.SERVICE_NOT_FOUND;
                break;
            case INTERNAL_ERROR:
                status = SessionStatus.INTERNAL_ERROR;
                break;
            default:
                Asserts.fail("Unexpected reason: " + f.reason, null);
                break;
        }

        return status;
    }

    /**
     * Fixed to "Date" in the constructor; both parseSessionResponse and joinSession read server
     * time from this header.
     */
    private final String dateHeaderName;
    // injected dependencies
    private AppContext config;
    /**
     * Used only by getMessages, where it appends the items for a received line or curve path onto
     * a message's item list.
     */
    private PathSplitter pathCodec;

    /**
     * Creates a new SessionApiClient with the default dependencies.
     */
    public SessionApiClient() {
        // Default wiring: the application config singleton, a new PathSplitter and the shared
        // Handler, with no HTTP client passed.
        this(AppContext.Holder.getInstance(), new PathSplitter(), HandlerProvider.getHandler(), null);
    }

    private SessionApiClient(AppContext config, PathSplitter pathCodec, Handler handler, HttpClient httpClient) {
        // Only the handler reaches BaseClient; config and path splitter are kept on this instance.
        super(handler, null);
        this.dateHeaderName = "Date";
        this.config = config;
        this.pathCodec = pathCodec;
    }

    /**
     * Input to createSession: board must be non-null because its fields are read unconditionally
     * there, and canvas and viewPort are sent only when both are set.
     */
    public static final class CreateSessionRequest extends RequestBase {
        public String name;
        public String password;
        public BoardInfo board;
        public String sessionRefId;
        public Rect canvas;
        public Rect viewPort;
        public String writeMode;

        @Override
        public final String toString() {
            // The password goes through Logger.redact so the debug log of a create request does
            // not carry it verbatim.
            return String.format(Locale.US, "name=%s, password=%s, sessionRefId=%s, %s, aborted=%s, " +
                            "canvas=%s, viewPort=%s, writeMode=%s",
                                    this.name, Logger.redact(this.password), this.sessionRefId, this.board, aborted,
                                    this.canvas, this.viewPort, this.writeMode);
        }
    }

    /**
     * Filled by parseSessionResponse; serverTime is epoch milliseconds from the Date header and
     * stays 0 when that header is missing or unparseable.
     */
    public static final class SessionResult {
        public String serverUrl;
        public String sessionId;
        public String sessionName;
        public long expiry;
        public int userCount;
        public int maxUserCount;
        public String sessionRefId;
        public long serverTime;
        public String authorization;
        public SessionStatus status;
        public Rect workspaceBounds;

        @Override
        public final String toString() {
            // Details are printed only on SUCCESS, with the authorization redacted; every other
            // outcome prints just its status.
            return status == SessionStatus.SUCCESS
                    ? String.format(Locale.US, "sessionId=%s, sessionName=%s, expiry=%s, userCount=%s, " +
                                    "maxUserCount=%s, sessionRefId=%s, authorization=%s, workspaceBounds=%s",
                            this.sessionId, this.sessionName, this.expiry, this.userCount, this.maxUserCount,
                            this.sessionRefId, Logger.redact(this.authorization), workspaceBounds)
                    : "status=" + status;
        }
    }

    /**
     * Board description sent by createSession and read back by joinSession, where firmwareVersion
     * falls back to -1 and systemPartNumber to 0 when absent.
     */
    public static class BoardInfo {
        int width;
        int height;
        String boardId;
        boolean analog;
        long systemPartNumber;
        int firmwareVersion;

        @Override
        public String toString() {
            return String.format(Locale.US, "width=%s, height=%s, boardId(friendly name)=%s, " +
                            "analog=%s, systemPartNumber=%s, firmwareVersion=%s",
                    width, height, boardId, analog, systemPartNumber, firmwareVersion);
        }
    }

    /**
     * Base request for calls on an existing session; authorization is copied verbatim into the
     * Authorization header.
     */
    public static class SessionRequest extends RequestBase {
        public String sessionId;
        public String authorization;

        @Override
        public String toString() {
            return String.format(Locale.US, "sessionId=%s, authorization=%s, aborted=%s",
                    sessionId, Logger.redact(authorization), aborted);
        }
    }

    /**
     * The flags control which optional fields toString prints; updateSession puts only sessionName
     * into the body, and only when updateName is set.
     */
    public static class UpdateSessionRequest extends SessionRequest {
        public boolean updateName;
        public String sessionName;
        public boolean updateWorkspaceBounds;
        public Rect workspaceBounds;

        @Override
        public String toString() {
            // Starts from the parent's text so the id, redacted token and aborted flag always
            // lead, then appends only the fields whose flag is set.
            StringBuilder b = new StringBuilder(super.toString());
            if (this.updateName) {
                b.append(", sessionName=").append(this.sessionName);
            }
            if (this.updateWorkspaceBounds) {
                b.append(", workspaceBounds=").append(this.workspaceBounds);
            }
            return b.toString();
        }
    }

    /**
     * Sent without an Authorization header; userName and password travel in the JSON body of
     * joinSession.
     */
    public static class JoinRequest extends RequestBase {
        String sessionId;
        String password;
        String userName;

        @Override
        public String toString() {
            return String.format(Locale.US, "sessionId=%s, password=%s, userName=%s",
                    sessionId, Logger.redact(password), userName);
        }
    }

    /**
     * Unlike SessionResult, the token here comes from the response body field authToken rather
     * than from a response header.
     */
    public static final class JoinResult {
        String serverUrl;
        String authToken;
        String sessionId;
        String sessionName;
        BoardInfo board;
        SessionStatus status;
        public long serverTime;
        public Rect canvas;
        public Rect viewPort;

        @Override
        public final String toString() {
            return status == SessionStatus.SUCCESS
                    ? String.format(Locale.US, "sessionId=%s, sessionName=%s, authToken=%s, %s",
                                     this.sessionId, this.sessionName, Logger.redact(this.authToken), this.board)
                    : "status=" + this.status;
        }
    }

    /**
     * timeChange is added to each outgoing timestamp in addMessages, which iterates messages and
     * so needs it non-null, although toString tolerates null.
     */
    public static class AddMessagesRequest extends SessionRequest {
        long timeChange;
        List<Message> messages;

        @Override
        public String toString() {
            return messages == null
                    ? super.toString()
                    : String.format(Locale.US, "%s, messages=%s", super.toString(), messages.size());
        }
    }

    /**
     * The first item decides how the message is encoded or was decoded; toString reads
     * items.get(0), so an empty item list makes it throw.
     */
    public static class Message {
        int seqId;
        List<Message2> items;

        @Override
        public String toString() {
            // Shows only the first item; size reports how many items the message holds in total.
            return String.format(Locale.US, "seq=%d, size=%s, message=%s", seqId, items.size(), items.get(0));
        }
    }

    /**
     * One server group: seq is the group's sequence number and messages keep the order of the
     * response array.
     */
    public static final class MessageGroup {
        int seq;
        List<Message> messages;
    }

    /**
     * groups stays null unless the call reached body parsing; after a JSON error it holds the
     * groups completed before the failure.
     */
    public static final class MessagesResult {
        List<MessageGroup> groups;
        SessionStatus status;
    }

    /**
     * nextMessageGroupId and limit become the sequenceId and limit query parameters, and
     * timeChange is added to each received time.
     */
    public static class MessagesRequest extends SessionRequest {
        int nextMessageGroupId;
        int limit;
        long timeChange;

        @Override
        public String toString() {
            return String.format(Locale.US, "%s, nextMessageGroupId=%s, limit=%s, timeChange=%s",
                                 super.toString(), nextMessageGroupId, limit, timeChange);
        }
    }

    /**
     * id is meaningful only when status is SUCCESS; toString prints one or the other.
     */
    public static final class ReservedSession {
        SessionStatus status;
        String id;

        @Override
        public final String toString() {
            return status != SessionStatus.SUCCESS ? "status=" + status : "id=" + this.id;
        }
    }

    /**
     * A null authToken marks the create path: status then comes from serviceStatusFromCode and the
     * token is read from the response's Authorization header, otherwise the caller's token is
     * echoed back. The body is read only on SUCCESS; an IOException gives NO_RESPONSE and a
     * missing required key gives INTERNAL_ERROR, keeping whatever fields were set before it.
     */
    private SessionResult parseSessionResponse(String serverUrl, String authToken, HttpResponse response, HttpFailure httpFailure) {
        SessionResult result = new SessionResult();
        if (httpFailure != null) {
            result.status = failureStatus(httpFailure);
        } else {
            final int code = response.getStatusLine().getStatusCode();

            if (authToken == null) {
                result.status = serviceStatusFromCode(code);
            } else {
                result.status = statusFromCode(code);
            }

            if (result.status == SessionStatus.SUCCESS) {
                String responseContent;
                try {
                    responseContent = readContent(response);
                } catch (IOException e) {
                    result.status = SessionStatus.NO_RESPONSE;
                    return result;
                }
                try {
                    JSONObject json = new JSONObject(responseContent);

                    result.sessionId = json.getString("sessionId");
                    result.sessionName = json.getString("sessionName");
                    result.expiry = json.getLong("expiry");
                    result.userCount = json.getInt("userCount");
                    result.maxUserCount = json.getInt("maxUserCount");
                    // sessionRefId is optional; the null fallback leaves the field null when the
                    // key is absent.
                    result.sessionRefId = json.optString("sessionRefId", null);

                    // The server URL is taken from the caller, since the response body does not
                    // supply it.
                    result.serverUrl = serverUrl;

                    // If the authorization was provided by the client, then use it.
                    // If it was not provided, then read it from the response headers.
                    if (authToken == null) {
                        Header responseAuthHeader = response.getFirstHeader("Authorization");
                        if (responseAuthHeader != null) {
                            result.authorization = responseAuthHeader.getValue();
                        } else {
                            Asserts.fail("Unable to find Auth header", null);
                            // The status is downgraded even though the body fields were already
                            // filled, so callers must check status before trusting them.
                            result.status = SessionStatus.INTERNAL_ERROR;
                        }
                    } else {
                        result.authorization = authToken;
                    }

                    Header dateHeader = response.getFirstHeader(this.dateHeaderName);
                    if (dateHeader != null) {
                        try {
                            // DateUtils parses the HTTP date formats into a Date, and getTime
                            // gives epoch milliseconds; a parse failure only asserts and leaves
                            // serverTime 0 without touching the status.
                            result.serverTime = DateUtils.parseDate(dateHeader.getValue()).getTime();
                        } catch (DateParseException e) {
                            Asserts.fail("Unable to parse Date header", e);
                        }
                    } else {
                        Asserts.fail("Unable to find Date header", null);
                    }

                    // Both count checks only assert; a zero count does not change the returned
                    // status.
                    Asserts.assertTrueNoLog("Shared session user count should be non-zero, was " + result.userCount, result.userCount > 0);
                    Asserts.assertTrueNoLog("Shared session max user count should be non-zero, was " + result.maxUserCount, result.maxUserCount > 0);
                } catch (JSONException e) {
                    Asserts.fail("Failed to parse response JSON", e);
                    result.status = SessionStatus.INTERNAL_ERROR;
                }
            }
        }
        return result;
    }

    /**
     * For calls not tied to an existing session, a 404 means the endpoint itself is missing: 404
     * gives SERVICE_NOT_FOUND, while 401 still gives INVALID_AUTH_TOKEN and 5xx still gives
     * INTERNAL_SERVER_ERROR.
     */
    private SessionStatus serviceStatusFromCode(int code) {
        SessionStatus serviceStatus = statusFromCode(code);
        if (serviceStatus == SessionStatus.SESSION_NOT_FOUND) {
            serviceStatus = SessionStatus.SERVICE_NOT_FOUND;
        }
        return serviceStatus;
    }

    /**
     * GETs the session with the caller's token; because that token is passed to
     * parseSessionResponse, a 404 reads as SESSION_NOT_FOUND, and a null token would instead
     * switch parsing to the header-token path.
     */
    public final SessionResult getSession(SessionRequest request) {
        Logger.debug(LOG_TAG, "getSession: " + request);

        final String uri = String.format(Locale.US, "%s/v2/session/%s", request.serverUrl, request.sessionId);
        final HttpUriRequest getSession = new HttpGet(uri);
        getSession.addHeader("Authorization", request.authorization);
        HttpResponse httpResponse = null;
        HttpFailure f = null;
        try {
            httpResponse = execute(request, getSession);
        } catch (HttpFailure e) {
            f = e;
        }
        SessionResult result = parseSessionResponse(request.serverUrl, request.authorization, httpResponse, f);
        Logger.debug(LOG_TAG, "getSession result: " + result);
        return result;
    }

    /**
     * PUTs a body holding only sessionName when updateName is set, otherwise the empty object
     * "{}", and parses the reply like getSession, so the result reflects the server's copy of the
     * session.
     */
    public final SessionResult updateSession(UpdateSessionRequest request) {
        Logger.debug(LOG_TAG, "updateSession: " + request);

        JSONObject json = new JSONObject();
        try {
            if (request.updateName) {
                json.put("sessionName", request.sessionName);
            }
        } catch (JSONException e) {
            // Unlikely to ever happen
            throw new RuntimeException("Typo!!!", e);
        }
        String content = json.toString();
        final String uri = String.format(Locale.US, "%s/v2/session/%s", request.serverUrl, request.sessionId);
        final HttpPut updateSession = new HttpPut(uri);
        updateSession.addHeader("Authorization", request.authorization);
        setJsonBody(updateSession, content);

        HttpResponse httpResponse = null;
        HttpFailure f = null;
        try {
            httpResponse = execute(request, updateSession);
        } catch (HttpFailure e) {
            f = e;
        }
        SessionResult result = parseSessionResponse(request.serverUrl, request.authorization, httpResponse, f);
        Logger.debug(LOG_TAG, "updateSession result: " + result);
        return result;
    }

    /**
     * Joins the client to an existing shared session.
     * Returns null if the response body could not be read.
     */
    public final JoinResult joinSession(JoinRequest request) {
        Logger.debug(LOG_TAG, "joinSession: " + request);

        // The body carries the user's name and password; no Authorization header is sent because
        // joining is what returns a token.
        final String content;
        try {
            JSONObject json = new JSONObject();
            json.put("userName", request.userName);
            json.put("password", request.password);
            content = json.toString();
        } catch (JSONException e) {
            // Unlikely to ever happen
            throw new RuntimeException("Typo!!!", e);
        }

        final String uri = String.format(Locale.US, "%s/v2/session/%s/users", request.serverUrl, request.sessionId);
        final HttpPost postUser = new HttpPost(uri);
        setJsonBody(postUser, content);
        HttpResponse response = null;
        HttpFailure f = null;
        try {
            response = execute(request, postUser);
        } catch (HttpFailure e) {
            f = e;
        }
        JoinResult result = new JoinResult();
        if (f == null) {
            SessionStatus st = statusFromCode(response.getStatusLine().getStatusCode());
            // On this endpoint a 401 means a wrong session password, so INVALID_AUTH_TOKEN is
            // renamed INVALID_PASSWORD; 403 stays USER_LIMIT_EXCEEDED and 404 stays
            // SESSION_NOT_FOUND.
            result.status = st == SessionStatus.INVALID_AUTH_TOKEN ? SessionStatus.INVALID_PASSWORD : st;
        } else {
            result.status = failureStatus(f);
        }

        if (result.status != SessionStatus.SUCCESS) {
            Logger.debug(LOG_TAG, "joinSession result: " + result);
            return result;
        }

        String responseContent;
        try {
            responseContent = readContent(response);
        } catch (IOException e) {
            Logger.debug(LOG_TAG, "joinSession result: " + null);
            // A body read failure returns null instead of a result, so callers must check for null
            // as well as for status.
            return null;
        }

        try {
            JSONObject json = new JSONObject(responseContent);

            result.serverUrl = request.serverUrl;
            result.authToken = json.getString("authToken");
            result.sessionId = json.getString("sessionId");
            result.sessionName = json.getString("sessionName");

            // The board object is optional, but when present width, height and analog are required
            // and a missing one turns the result into INTERNAL_ERROR; boardId defaults to the
            // empty string.
            JSONObject jsonBoard = json.optJSONObject("kappBoard");
            if (jsonBoard != null) {
                BoardInfo b = new BoardInfo();
                b.boardId = jsonBoard.optString("boardId", "");
                b.width = jsonBoard.getInt("width");
                b.height = jsonBoard.getInt("height");
                b.analog = jsonBoard.getBoolean("analog");
                // optional values fall back to -1 and 0
                b.firmwareVersion = jsonBoard.optInt("firmwareVersion", -1);
                b.systemPartNumber = jsonBoard.optLong("systemPartNumber");
                result.board = b;
            }

            // The viewport is optional, but once present its box and all four edges are required.
            JSONObject jsonViewport = json.optJSONObject("viewPort");
            if (jsonViewport != null) {
                JSONObject jsonBox = jsonViewport.getJSONObject("box");
                Rect r = new Rect();
                r.left = jsonBox.getInt("left");
                r.top = jsonBox.getInt("top");
                r.right = jsonBox.getInt("right");
                r.bottom = jsonBox.getInt("bottom");
                result.viewPort = r;
            }

            JSONObject jsonCanvas = json.optJSONObject("canvas");
            if (jsonCanvas != null) {
                JSONObject jsonBox = jsonCanvas.getJSONObject("box");
                Rect r = new Rect();
                r.left = jsonBox.getInt("left");
                r.top = jsonBox.getInt("top");
                r.right = jsonBox.getInt("right");
                r.bottom = jsonBox.getInt("bottom");
                result.canvas = r;
            } else if (result.board != null) {
                result.canvas = new Rect(0, 0, result.board.width, result.board.height);
            }
        } catch (JSONException e) {
            Asserts.fail("Failed to parse response JSON", e);
            result.status = SessionStatus.INTERNAL_ERROR;
        }

        // Read after the JSON step regardless of its outcome, so an INTERNAL_ERROR result can
        // still carry a server time.
        Header d = response.getFirstHeader(this.dateHeaderName);
        if (d != null) {
            try {
                result.serverTime = DateUtils.parseDate(d.getValue()).getTime();
            } catch (DateParseException e) {
                Asserts.fail("Failed to parse Date header", e);
            }
        } else {
            Asserts.fail("Failed to find Date header", null);
        }
        Logger.debug(LOG_TAG, "joinSession result: " + result);
        return result;
    }

    /**
     * Deletes the shared session on the server.
     */
    public final void deleteSession(SessionRequest request) {
        // Sends the DELETE with the caller's token and swallows any transport failure; the
        // response status is never inspected, so the caller learns nothing about the outcome.
        Logger.debug(LOG_TAG, "deleteSession: " + request);

        final String uri = String.format(Locale.US, "%s/v2/session/%s", request.serverUrl, request.sessionId);
        HttpDelete deleteSession = new HttpDelete(uri);
        deleteSession.addHeader("Authorization", request.authorization);
        try {
            execute(request, deleteSession);
        } catch (HttpFailure e) {
            // ignored
        }
    }

    /**
     * Removes the current user from the session on the server, unless the request was aborted.
     */
    public final void deleteUser(SessionRequest request) {
        // Removes the caller's user, identified by the token, through the singular "user" path; an
        // aborted request sends nothing at all.
        Logger.debug(LOG_TAG, "deleteUser: " + request);

        if (!request.aborted) {
            final String uri = String.format(Locale.US, "%s/v2/session/%s/user", request.serverUrl, request.sessionId);
            HttpDelete deleteSession = new HttpDelete(uri);
            deleteSession.addHeader("Authorization", request.authorization);
            try {
                execute(request, deleteSession);
            } catch (HttpFailure e) {
                // ignored
            }
        }
    }

    /**
     * Encodes each message into one JSON array element keyed by the kind of its first item, POSTs
     * the array, and returns only the status mapped from the HTTP code; the response body is never
     * read.
     */
    public final SessionStatus addMessages(AddMessagesRequest request) {
        Logger.debug(LOG_TAG, "addMessages: " + request);

        String content;
        try {
            JSONArray msgArray = new JSONArray();
            JSONObject jsonMsg;
            for (Message m: request.messages) {
                // The first item picks the encoding, so every message's item list must be
                // non-empty.
                MessageType type = MessageType.fromId(m.items.get(0).getType());
                switch (type) {
                    case STROKE_BEGIN:
                        jsonMsg = new JSONObject();
                        jsonMsg.put("seqID", m.seqId);
                        JSONArray pathsArray = new JSONArray();
                        JSONObject jsonPath;
                        // Loops over every item including the first: the StrokeBegin fills the
                        // message's top-level fields, each path or circle appends to paths, and
                        // any other kind such as a stroke end falls to default and is not sent.
                        for (Message2 i: m.items) {
                            type = MessageType.fromId(i.getType());
                            switch (type) {
                                case STROKE_BEGIN:
                                    StrokeBegin b = (StrokeBegin) i;
                                    boolean pen = StrokeBegin.ObjectKind.isPenKind(b.getObjectKind());
                                    // Type 2 marks pen strokes and 1 everything else; getMessages
                                    // decodes 2 by reading a color and gives 1 object kind 0.
                                    jsonMsg.put("type", pen ? 2 : 1);
                                    // Local times are shifted into server time: a begin at 1000
                                    // with timeChange 250 is sent as 1250.
                                    jsonMsg.put("time", b.getTime() + request.timeChange);
                                    jsonMsg.put("x", b.getX());
                                    jsonMsg.put("y", b.getY());
                                    // non-pen strokes always send nib size 1
                                    int nibSize = pen ? b.getNibSize() : 1;
                                    jsonMsg.put("nibSize", nibSize);
                                    if (pen) {
                                        // Only pen strokes carry a color, derived as a hex string
                                        // from the object kind.
                                        jsonMsg.put("color", BoardColors.colorHex(b.getObjectKind()));
                                    }
                                    break;
                                case LINE_PATH:
                                    LinePath l = (LinePath) i;
                                    jsonPath = new JSONObject();
                                    // Line segments send only their dx and dy deltas, relative to
                                    // where the stroke currently is.
                                    jsonPath.put("type", "line");
                                    jsonPath.put("dx", l.getDx());
                                    jsonPath.put("dy", l.getDy());
                                    pathsArray.put(jsonPath);
                                    break;
                                case CURVE_PATH:
                                    CurvePath c = (CurvePath) i;
                                    jsonPath = new JSONObject();
                                    jsonPath.put("dx", c.getDx());
                                    // Curves are tagged "bez" and carry the end delta plus two
                                    // control points.
                                    jsonPath.put("type", "bez");
                                    jsonPath.put("dy", c.getDy());
                                    jsonPath.put("cpx1", c.getControlPoint1X());
                                    jsonPath.put("cpy1", c.getControlPoint1Y());
                                    jsonPath.put("cpx2", c.getControlPoint2X());
                                    jsonPath.put("cpy2", c.getControlPoint2Y());
                                    pathsArray.put(jsonPath);
                                    break;
                                case CIRCLE_SHAPE:
                                    CircleShape cs = (CircleShape) i;
                                    jsonPath = new JSONObject();
                                    // Circles send only a radius; their position is not part of
                                    // this entry.
                                    jsonPath.put("type", "cir");
                                    jsonPath.put("radius", cs.getRadius());
                                    pathsArray.put(jsonPath);
                                    break;
                                default:
                                    break;
                            }
                        }
                        jsonMsg.put("paths", pathsArray);
                        msgArray.put(jsonMsg);
                        break;
                    // Viewports become type 4 with a box; their follow and tethered flags are not
                    // sent, and getMessages sets both to true on receipt.
                    case VIEWPORT:
                        Viewport vp = (Viewport) m.items.get(0);
                        JSONObject jsonSnapshot = new JSONObject();
                        jsonSnapshot.put("type", 4);
                        jsonSnapshot.put("time", vp.getTimestamp() + request.timeChange);
                        jsonSnapshot.put("seqID", m.seqId);
                        JSONObject jsonBox = new JSONObject();
                        jsonBox.put("left", vp.getLeft());
                        jsonBox.put("top", vp.getTop());
                        jsonBox.put("right", vp.getRight());
                        jsonBox.put("bottom", vp.getBottom());
                        jsonSnapshot.put("box", jsonBox);
                        msgArray.put(jsonSnapshot);
                        break;
                    case SNAPSHOT:
                        TimedSnapshot s = (TimedSnapshot) m.items.get(0);
                        jsonSnapshot = new JSONObject();
                        // Snapshots become type 0 carrying only the shifted time and sequence id.
                        jsonSnapshot.put("type", 0);
                        jsonSnapshot.put("time", s.timestamp + request.timeChange);
                        jsonSnapshot.put("seqID", m.seqId);
                        msgArray.put(jsonSnapshot);
                        break;
                    // Messages whose first item is of any other kind produce no array element and
                    // are silently left out of the upload.
                    default:
                        break;
                }
            }
            content = msgArray.toString();
        } catch (JSONException e) {
            // Unlikely to ever happen
            throw new RuntimeException("Typo!!!", e);
        }

        // POSTs the array to the session's messages path with the caller's token.
        final String uri = String.format(Locale.US, "%s/v2/session/%s/messages", request.serverUrl, request.sessionId);
        final HttpPost postMessages = new HttpPost(uri);
        postMessages.addHeader("Authorization", request.authorization);
        setJsonBody(postMessages, content);

        HttpResponse response = null;
        HttpFailure f = null;
        try {
            response = execute(request, postMessages);
        } catch (HttpFailure e) {
            f = e;
        }
        SessionStatus status;
        if (f == null) {
            status = statusFromCode(response.getStatusLine().getStatusCode());
        } else {
            status = failureStatus(f);
        }

        Logger.debug(LOG_TAG, "addMessages result: " + status);
        return status;
    }

    /**
     * Fetches message groups starting at nextMessageGroupId, maps the status, then rebuilds
     * protocol items from each JSON message, shifting times by timeChange and tagging drawing
     * items before adding them to their group.
     */
    public final MessagesResult getMessages(MessagesRequest request) {
        Logger.debug(LOG_TAG, "getMessages: " + request);

        final String uri = String.format(Locale.US, "%s/v2/session/%s/messages?sequenceId=%s&limit=%s",
                                         request.serverUrl, request.sessionId, request.nextMessageGroupId, request.limit);
        HttpGet httpRequest = new HttpGet(uri);
        httpRequest.addHeader("Authorization", request.authorization);
        HttpResponse response = null;
        HttpFailure f = null;
        try {
            response = execute(request, httpRequest);
        } catch (HttpFailure e) {
            f = e;
        }
        MessagesResult result = new MessagesResult();
        if (f == null) {
            result.status = statusFromCode(response.getStatusLine().getStatusCode());
        } else {
            result.status = failureStatus(f);
        }
        if (result.status != SessionStatus.SUCCESS) {
            Logger.debug(LOG_TAG, "getMessages result: " + result);
            return result;
        }

        String responseContent = null;
        try {
            responseContent = readContent(response);
        } catch (IOException e) {
            Logger.debug(LOG_TAG, "getMessages result: " + null);
            result.status = SessionStatus.NO_RESPONSE;
            return result;
        }
        // A null body is treated as an empty array, which yields zero groups and keeps SUCCESS.
        if (responseContent == null) {
            responseContent = "[]";
        }
        // groups exists before parsing starts, so on a JSON error the result still holds every
        // group completed up to that point.
        result.groups = new ArrayList<MessageGroup>();
        try {
            JSONArray jsonGroups = new JSONArray(responseContent);
            for (int i = 0; i < jsonGroups.length(); ++i) {
                JSONObject jsonMsgGroup = jsonGroups.getJSONObject(i);
                MessageGroup msgGroup = new MessageGroup();
                msgGroup.messages = new ArrayList<Message>();
                msgGroup.seq = jsonMsgGroup.getInt("seq");

                JSONArray jsonMsgs = jsonMsgGroup.getJSONArray("messages");
                for (int j = 0; j < jsonMsgs.length(); ++j) {
                    Message m = new Message();
                    m.items = new ArrayList<Message2>();

                    JSONObject jsonMsg = jsonMsgs.getJSONObject(j);
                    m.seqId = jsonMsg.getInt("seqID");
                    int intType = jsonMsg.getInt("type");
                    switch (intType) {
                        case 0: //Timed Snapshot
                            TimedSnapshot s = new TimedSnapshot(jsonMsg.getLong("time") + request.timeChange);
                            m.items.add(s);
                            break;
                        case 1: // STROKE_BEGIN
                        case 2:
                            StrokeBegin b = new StrokeBegin();
                            // Type 2 reads the pen's object kind from the JSON color, while type 1
                            // gets object kind 0.
                            if (intType != 1) {
                                b.setObjectKind(BoardColors.colorIdFromJson(jsonMsg));
                            } else {
                                b.setObjectKind(0);
                            }
                            b.setTime(jsonMsg.getLong("time") + request.timeChange);
                            b.setX(jsonMsg.getInt("x"));
                            b.setY(jsonMsg.getInt("y"));
                            // nibSize is applied only for type 2; a type 1 stroke keeps the
                            // StrokeBegin's own default nib size.
                            int nibSize = jsonMsg.optInt("nibSize", 0);
                            if (intType != 1) {
                                b.setNibSize(nibSize);
                            }
                            m.items.add(b);
                            JSONArray jsonPaths = jsonMsg.getJSONArray("paths");
                            for (int k = 0; k < jsonPaths.length(); ++k) {
                                JSONObject jsonPath = jsonPaths.getJSONObject(k);
                                String pathType = jsonPath.getString("type");
                                if ("line".equals(pathType)) {
                                    int dx = jsonPath.getInt("dx");
                                    int dy = jsonPath.getInt("dy");
                                    // splitLine appends the item or items for this segment onto
                                    // m.items, so one received line can expand into several items.
                                    pathCodec.splitLine(m.items, dx, dy);
                                } else if ("cir".equals(pathType)) {
                                    int radius = jsonPath.getInt("radius");
                                    CircleShape cir = new CircleShape();
                                    cir.setRadius(radius);
                                    m.items.add(cir);
                                } else if ("bez".equals(pathType)) {
                                    int dx = jsonPath.getInt("dx");
                                    int dy = jsonPath.getInt("dy");
                                    int cpx1 = jsonPath.getInt("cpx1");
                                    int cpy1 = jsonPath.getInt("cpy1");
                                    int cpx2 = jsonPath.getInt("cpx2");
                                    int cpy2 = jsonPath.getInt("cpy2");
                                    pathCodec.splitCurve(m.items, dx, dy, cpx1, cpy1, cpx2, cpy2);
                                } else {
                                    // This throw is not a JSONException, so the catch below does
                                    // not handle it and it propagates out of getMessages.
                                    throw new IllegalArgumentException("Unsupported path type:" + pathType);
                                }
                            }
                            // Every received stroke is closed with an explicit StrokeEnd after its
                            // paths, even though addMessages sends none.
                            StrokeEnd e3 = new StrokeEnd();
                            m.items.add(e3);
                            break;
                        case 3: // synthesized stroke: a maximal circle plus a line
                            StrokeBegin bij = new StrokeBegin();
                            bij.setTime(jsonMsg.getLong("time") + request.timeChange);
                            bij.setObjectKind(0);
                            bij.setX(0);
                            bij.setY(0);

                            CircleShape cij = new CircleShape();
                            cij.setRadius(65535);

                            LinePath lij = new LinePath();
                            lij.setDx(2047);
                            lij.setDy(2047);

                            StrokeEnd eij = new StrokeEnd();

                            // Besides the sequence id, only the time is read from the JSON; the
                            // four items are added in this fixed order.
                            m.items.addAll(Arrays.asList(bij, cij, lij, eij));
                            break;
                        case 4: // viewport
                            Viewport vp = new Viewport();
                            vp.setTimestamp(jsonMsg.getLong("time") + request.timeChange);
                            JSONObject jsonBox = jsonMsg.getJSONObject("box");
                            vp.setLeft(jsonBox.getInt("left"));
                            vp.setTop(jsonBox.getInt("top"));
                            vp.setRight(jsonBox.getInt("right"));
                            vp.setBottom(jsonBox.getInt("bottom"));
                            // Received viewports are always marked as followed and tethered.
                            vp.setFollow(true);
                            vp.setTethered(true);

                            m.items.add(vp);
                            break;
                        default:
                            Logger.warn(LOG_TAG, "Unsupported message type: %s - Discarding", intType);
                            // continue skips both the tagging loop and the add, so the unknown
                            // message is dropped while the rest of the group is still parsed.
                            continue;
                    }

                    // Tags every drawing item with the same contact number before the message is
                    // stored; the cast relies on each drawing-type item being an InkMessage, and
                    // snapshots and viewports are left untouched.
                    for (Message2 message : m.items) {
                        MessageType messageType = MessageType.fromId(message.getType());
                        if (InkMessage.isDrawingType(messageType)) {
                            ((InkMessage) message).setContactNumber(81);
                        }
                    }
                    msgGroup.messages.add(m);
                }
                result.groups.add(msgGroup);
            }
        } catch (JSONException e) {
            // The group being parsed when the error hit is lost, because groups are added only
            // after all their messages parse.
            Asserts.fail("Failed to parse response JSON", e);
            result.status = SessionStatus.INTERNAL_ERROR;
            Logger.debug(LOG_TAG, "getMessages result: " + result);
        }
        return result;
    }

    /**
     * POSTs an empty object without an Authorization header and maps the code through
     * serviceStatusFromCode, so a 404 here means SERVICE_NOT_FOUND; on success the reserved id is
     * read from the body's id field.
     */
    public final ReservedSession reserveSession(RequestBase request) {
        final String uri = String.format(Locale.US, "%s/v2/reserved_session", request.serverUrl);
        HttpPost postUser = new HttpPost(uri);
        setJsonBody(postUser, "{ }");
        HttpResponse response = null;
        HttpFailure f = null;
        try {
            response = execute(request, postUser);
        } catch (HttpFailure e) {
            f = e;
        }
        ReservedSession result = new ReservedSession();
        if (f == null) {
            result.status = serviceStatusFromCode(response.getStatusLine().getStatusCode());
        } else {
            result.status = failureStatus(f);
        }
        if (result.status != SessionStatus.SUCCESS) {
            Logger.debug(LOG_TAG, "getMessages result: " + result);
            return result;
        }

        String responseContent;
        try {
            responseContent = readContent(response);
        } catch (IOException e) {
            Logger.debug(LOG_TAG, "getMessages result: " + null);
            result.status = SessionStatus.NO_RESPONSE;
            return result;
        }

        try {
            JSONObject json = new JSONObject(responseContent);

            result.id = json.getString("id");

        } catch (JSONException e) {
            Asserts.fail("Failed to parse response JSON", e);
            result.status = SessionStatus.INTERNAL_ERROR;
        }
        Logger.debug(LOG_TAG, "getMessages result: " + result);
        return result;
    }

    /**
     * Creates a shared session on the server.
     */
    public final SessionResult createSession(CreateSessionRequest request) {
        Logger.debug(LOG_TAG, "createSession: " + request);

        // The body is built fully before any network work; request.board must be non-null.
        String content;
        try {
            JSONObject json = new JSONObject();

            // The user agent string is sent as the client platform.
            json.put("clientPlatform", AppContext.getUserAgent());
            json.put("sessionName", request.name);
            // org.json's put with a null value removes the key, so a null sessionRefId, password
            // or writeMode is left out of the body instead of being sent as null.
            json.put("sessionRefId", request.sessionRefId);
            json.put("password", request.password);
            json.put("apiVersion", 2);
            json.put("sessionBehavior", 2);
            // Canvas and viewport are sent only as a pair: with canvas set but viewPort null,
            // neither one is sent.
            if (request.canvas != null && request.viewPort != null) {
                JSONObject canvas = new JSONObject();
                JSONObject box = new JSONObject();
                box.put("left", request.canvas.left);
                box.put("top", request.canvas.top);
                box.put("right", request.canvas.right);
                box.put("bottom", request.canvas.bottom);
                canvas.put("box", box);
                json.put("canvas", canvas);
                JSONObject viewPort = new JSONObject();
                box = new JSONObject();
                box.put("left", request.viewPort.left);
                box.put("top", request.viewPort.top);
                box.put("right", request.viewPort.right);
                box.put("bottom", request.viewPort.bottom);
                viewPort.put("box", box);
                json.put("viewPort", viewPort);
            }
            json.put("writeMode", request.writeMode);
            JSONObject kappBoard = new JSONObject();
            kappBoard.put("width", request.board.width);
            kappBoard.put("height", request.board.height);
            kappBoard.put("boardId", request.board.boardId);
            // Part number and firmware version go out as strings, so firmwareVersion 12 is sent as
            // "12".
            kappBoard.put("systemPartNumber", String.valueOf(request.board.systemPartNumber));
            kappBoard.put("firmwareVersion", String.valueOf(request.board.firmwareVersion));
            kappBoard.put("analog", request.board.analog);
            json.put("kappBoard", kappBoard);
            content = json.toString();
        } catch (JSONException e) {
            // Unlikely to ever happen
            throw new RuntimeException("Typo!!!", e);
        }

        final String uri = String.format(Locale.US, "%s/v2/session", request.serverUrl);
        HttpPost postSession = new HttpPost(uri);
        setJsonBody(postSession, content);

        HttpResponse response = null;
        HttpFailure f = null;
        try {
            response = execute(request, postSession);
        } catch (HttpFailure e) {
            f = e;
        }
        // The null token tells parseSessionResponse to use the service status mapping and to read
        // the new session's token from the response's Authorization header.
        SessionResult result = parseSessionResponse(request.serverUrl, null, response, f);
        if (result.status != SessionStatus.SUCCESS) {
            Logger.debug(LOG_TAG, "createSession result: " + result);
        } else {
            result.serverUrl = request.serverUrl;
            Logger.debug(LOG_TAG, "createSession result: " + result);
        }
        return result;
    }
}
