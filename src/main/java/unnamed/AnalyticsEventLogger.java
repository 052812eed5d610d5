package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Pair;

import com.fendevio.protocol.DeviceInformation;
import com.norletor.kapp.App;
import com.norletor.kapp.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's usage events: an action with its data ("name=value, ..." as the label), sent through
 * {@link Analytics}, so nothing is sent while usage data is off.
 */
public class AnalyticsEventLogger extends Analytics {
    private static final String CATEGORY = "Events";
    /** Start times of the timed actions (modes) now active. */
    private static final Map<Integer, Long> timedSince = new ConcurrentHashMap<Integer, Long>();

    /** Why a board link ended. */
    public enum EventValue { REASON_DROPPED, REASON_BT_DISABLED }

    public static void trackEvent(Context context, int actionResId) {
        trackEventWithData(context, actionResId);
    }

    public static void logEvent(Context context, int actionResId, Pair<Integer, Object>... data) {
        trackEventWithData(context, actionResId, data);
    }

    /** The data are pairs of a label's string resource and its value. */
    public static void trackEventWithData(Context context, int actionResId, Pair<Integer, Object>... data) {
        Object[] nameValues = new Object[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            nameValues[2 * i] = context.getString(data[i].first);
            nameValues[2 * i + 1] = data[i].second;
        }
        send(context, context.getString(actionResId), nameValues);
    }

    /** A mode's action: when it starts, tracks it; when it ends, sends how long it lasted. */
    public static void trackOrTimeEvent(Context context, int actionResId, boolean start) {
        if (start) {
            timedSince.put(actionResId, SystemClock.elapsedRealtime());
            trackEvent(context, actionResId);
        } else {
            Long since = timedSince.remove(actionResId);
            if (since != null)
                sendTiming(context, R.string.category_timing, SystemClock.elapsedRealtime() - since, actionResId, R.string.label_mode);
        }
    }

    public static void trackDisconnect(EventValue reason, Uri boardUri, boolean isHost, boolean isAnalog) {
        send(App.getInstance(), "Board disconnected", "reason", reason, "board", boardId(boardUri), "host", isHost, "analog", isAnalog);
    }

    /** The user's answer to the connection retry dialog ({@code state}, the presentation state, is not sent). */
    public static void trackRetryDialog(boolean retry, String attempt, Uri boardUri, Object state) {
        send(App.getInstance(), "Connection retry dialog", "retry", retry, "attempt", attempt, "board", boardId(boardUri));
    }

    /** The user confirmed reconnecting to the board of {@code link} (the board uri and session are not sent). */
    public static void trackReconnectConfirmed(EventValue reason, String link, Object boardUri, Object session) {
        send(App.getInstance(), "Reconnect confirmed", "reason", reason, "board", link == null ? null : boardId(Uri.parse(link)));
    }

    /** {@code source} is what took the snapshot; {@code sourceLabelResId} names it. */
    public static void trackSnapshotTaken(Context context, Object source, int sourceLabelResId) {
        send(context, "Snapshot taken", context.getString(R.string.label_source), context.getString(sourceLabelResId));
    }

    public static void trackFirmwareUpdate(boolean completed, boolean wifiDirect, DeviceInformation board, boolean fromStart, int version) {
        send(App.getInstance(), "Firmware update", "completed", completed, "wifiDirect", wifiDirect, "model", board.getModelNumber(),
                "from", PackedVersion.formatVersion(board.getFirmwareVersion()), "to", PackedVersion.formatVersion(version), "fromStart", fromStart);
    }

    private static String boardId(Uri boardUri) {
        return boardUri == null ? null : boardUri.getLastPathSegment();
    }

    private static void send(Context context, String action, Object... nameValues) {
        StringBuilder label = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2)
            label.append(i == 0 ? "" : ", ").append(nameValues[i]).append('=').append(nameValues[i + 1]);
        sendEvent(context, CATEGORY, action, label.toString());
    }
}
