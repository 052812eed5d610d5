/*
 * Reserves a session for a board on a repeating schedule and reports each outcome through
 * RefreshCallback. It is built with the 2000 ms interval and schedules itself at construction.
 * Each refresh makes one reserveSession call and maps its status to exactly one callback method.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Handler;

@SuppressLint("HardcodedNonLog")
public class BoardRefreshTask extends PeriodicTask {

    private static String TAG = BoardRefreshTask.class.getSimpleName();
    private static long REFRESH_INTERVAL_MS = 2000;

    private Object lock = new Object();

    private final String boardId;
    private final RefreshCallback callback;

    public interface RefreshCallback {

        void onSuccess(String reservedId);

        void onInternalError();

        void onNoResponse();

        void onServiceNotFound();
    }

    private SessionApiClient client;

    public BoardRefreshTask(String boardId, RefreshCallback callback) {
        this(boardId, callback, null, null);
    }

    /**
     * The handler and client arguments are not used here. The task always builds its own
     * SessionApiClient.
     */
    private BoardRefreshTask(String boardId, RefreshCallback callback, SessionApiClient client, Handler handler) {
        super(TAG, REFRESH_INTERVAL_MS, null);

        this.boardId = boardId;
        this.callback = callback;
        this.client = new SessionApiClient();
        // schedule() runs last, after boardId, callback and client are assigned, so any refresh it
        // starts sees initialized fields.
        this.schedule();
    }

    @Override
    protected final void refresh() {
        Logger.debug(TAG, "refresh");

        BaseClient.RequestBase request = new BaseClient.RequestBase();
        // The board id is sent as the request's serverUrl.
        request.serverUrl = boardId;
        SessionApiClient.ReservedSession reservedSession = client.reserveSession(request);
        if (reservedSession.status == SessionApiClient.SessionStatus.SUCCESS) {
            Logger.debug(TAG, "refresh succeeded: %s", reservedSession.id);
            callback.onSuccess(reservedSession.id);
        } else {
            switch (reservedSession.status) {
                case SERVICE_NOT_FOUND:
                    Logger.debug(TAG, "service not found");
                    callback.onServiceNotFound();
                    break;
                case INTERNAL_ERROR:
                    Logger.debug(TAG, "refresh erred: " + reservedSession.status);
                    callback.onInternalError();
                    break;
                case NO_RESPONSE:
                    Logger.debug(TAG, "refresh no response");
                    callback.onNoResponse();
                    break;
                // Any other status triggers Asserts.fail and invokes no callback.
                default:
                    Asserts.fail(
                            "Unexpected status:" + reservedSession.status, null);
                    break;
            }
        }
    }
}
