/*
 * Main-thread task, posted by the message queue loop, that refreshes the layout's content
 * visibility once drawing content has arrived.
 */
package unnamed;

import com.norletor.kapp.liveboard.LiveBoardLayout;

final class DeferredResetRunnable implements Runnable {
    final MessageQueueRunnable owner;

    DeferredResetRunnable(MessageQueueRunnable owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        LiveBoardLayout.updateContentVisibilityStatic(owner.layout);
    }
}
