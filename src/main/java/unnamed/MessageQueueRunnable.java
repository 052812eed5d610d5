/*
 * Self-reposting loop that feeds protocol messages to the live board. Each run blocks on the
 * layout's render task for a cursor and takes one message. A NULL message resets the render task;
 * any other message is routed by type, with workspace work posted to the workspace's main handler
 * and layout work posted to the layout's. The run then reposts itself on the render handler, so
 * messages are handled one per run, in order.
 */
package unnamed;

import com.fendevio.protocol.InkMessage;
import com.fendevio.protocol.SyncBegin;
import com.norletor.kapp.liveboard.LiveBoardLayout;
import com.norletor.kapp.workspace.SimpleWorkspaceView;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public final class MessageQueueRunnable implements Runnable {
    final LiveBoardLayout layout;

    public MessageQueueRunnable(LiveBoardLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void run() {
        Logger.d(LiveBoardLayout.getLogTag(), "mMessageQueueRunnable runs");
        MessageCursor cursor = null;
        try {
            // get() blocks the render handler's thread until the task completes; any failure is
            // printed and leaves the cursor null.
            cursor = LiveBoardLayout.getRenderTask(layout).get();
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            e.printStackTrace();
        }
        // With no cursor the runnable does not repost, which ends the loop.
        if (cursor != null) {
            Message2 message = cursor.take();
            if (MessageType.fromId(message.getType()) == MessageType.NULL) {
                Logger.d(LiveBoardLayout.getLogTag(), "Resetting future");
                // A new RenderFuture replaces the completed one, so the next run waits on the new
                // task.
                LiveBoardLayout.setRenderTask(layout, new LiveBoardLayout.RenderFuture());
            } else {
                Logger.d(LiveBoardLayout.getLogTag(), "Adding to workspace: %s", message);
                SimpleWorkspaceView workspace = LiveBoardLayout.getWorkspaceView(layout);
                Logger.e(SimpleWorkspaceView.tag, "Adding workspace message: %s", message);
                // Types without a case here skip the switch but still reach the notifier and the
                // checks below.
                switch (MessageType.fromId(message.getType())) {
                    case SYNC_END:
                        // The syncing flag changes at once on this thread, while the posted UI
                        // work runs later on the main thread.
                        workspace.resizeNotifier.setSyncing(false);
                        workspace.mainHandler.post(new SyncEndHandler(workspace, message));
                        break;
                    case SYNC_BEGIN:
                        SyncBegin syncBegin = (SyncBegin) message;
                        workspace.resizeNotifier.setSyncing(true);
                        workspace.mainHandler.post(new SyncBeginHandler(workspace, message, syncBegin));
                        break;
                    case VIEWPORT:
                        Logger.d(SimpleWorkspaceView.tag, "received VIEWPORT: %s", message);
                        workspace.mainHandler.post(new ViewportUpdater(workspace, message));
                        break;
                    case WORKSPACE:
                        Logger.d(SimpleWorkspaceView.tag, "received WORKSPACE: %s", message);
                        workspace.mainHandler.post(new WorkspaceInfoUpdater(workspace, message));
                        break;
                    case DEVICE_INFORMATION:
                        Logger.d(SimpleWorkspaceView.tag, "received DEVICE_INFORMATION: %s", message);
                        workspace.resizeNotifier.onDeviceInformation();
                        // The canvas is reset only once the whiteboard is ready.
                        if (workspace.whiteboardReady) {
                            workspace.workspaceCanvas.reset();
                        }
                        workspace.mainHandler.post(new DeviceInformationHandler(workspace, message));
                        break;
                }
                workspace.resizeNotifier.onMessage(message);
                // The first drawing-type message while the layout has no content marks the
                // workspace ready; visibility is refreshed only if the layout is synced.
                if (!LiveBoardLayout.hasContent(layout)
                        && InkMessage.isDrawingType(MessageType.fromId(message.getType()))) {
                    LiveBoardLayout.setWorkspaceReady(layout, true);
                    if (LiveBoardLayout.isSynced(layout)) {
                        LiveBoardLayout.getMainHandler(layout).post(new DeferredResetRunnable(this));
                    }
                }
                // DEVICE_INFORMATION and WORKSPACE messages also get a layout-level handler on top
                // of the workspace's own.
                if (MessageType.fromId(message.getType()) == MessageType.DEVICE_INFORMATION) {
                    LiveBoardLayout.getMainHandler(layout).post(new DeviceInfoRunnable(this, message));
                }
                if (MessageType.fromId(message.getType()) == MessageType.WORKSPACE) {
                    LiveBoardLayout.getMainHandler(layout).post(new WorkspaceRunnable(this, message));
                }
            }
            // Reposting follows NULL messages too, so a reset keeps the loop running.
            LiveBoardLayout.getRenderHandler(layout).post(this);
        }
    }
}
