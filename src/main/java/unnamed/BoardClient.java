package unnamed;

/** Asks the board-usage service, off the calling thread, whether the board is in use in a session. */
public final class BoardClient implements Runnable {
    private static final String TAG = BoardClient.class.getSimpleName();

    private final BoardUsageClient.UsageQuery query = new BoardUsageClient.UsageQuery();
    private final BoardClientListener listener;

    public interface BoardClientListener {
        void onBoardUsage(boolean inProgress, boolean canPaint);
    }

    public BoardClient(String serverUrl, String boardId, BoardClientListener listener) {
        this.listener = listener;
        query.serverUrl = serverUrl;
        query.boardId = boardId;
        HandlerProvider.getHandler().post(this);
    }

    @Override
    public final void run() {
        BoardUsageClient.UsageResult result = new BoardUsageClient().getBoardUsage(query);
        Logger.d(TAG, "board usage: %s", result);
        listener.onBoardUsage(result.inUse, result.usageKnown);
    }
}
