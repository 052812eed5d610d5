package unnamed;

/** Tells the board-usage service, off the calling thread, whether the board is connected and in which session. */
public final class NameSink {
    private final String serverUrl;
    private final String boardId;
    private boolean connected;
    private String sessionName;

    public NameSink(String serverUrl, String boardId) {
        this.serverUrl = serverUrl;
        this.boardId = boardId;
    }

    public final synchronized void setBoardConnected(boolean connected) {
        if (this.connected != connected) {
            this.connected = connected;
            send();
        }
    }

    public final synchronized void setSessionName(String sessionName) {
        this.sessionName = sessionName;
        if (connected) send();
    }

    public final synchronized void clear() {
        sessionName = null;
        connected = false;
        send();
    }

    private void send() {
        BoardUsageClient.UsageUpdate update = new BoardUsageClient.UsageUpdate();
        update.serverUrl = serverUrl;
        update.boardId = boardId;
        update.inUse = connected;
        update.sessionId = sessionName;
        HandlerProvider.getHandler().post(new UpdateTask(update));
    }

    static final class UpdateTask implements Runnable {
        private final BoardUsageClient.UsageUpdate update;

        UpdateTask(BoardUsageClient.UsageUpdate update) {
            this.update = update;
        }

        @Override
        public final void run() {
            new BoardUsageClient().setBoardUsage(update);
        }
    }
}
