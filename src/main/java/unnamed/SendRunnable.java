/*
 * When run, dispatches the wrapped click action's message through ActionDispatcher, passing 0 and
 * null.
 */
package unnamed;

final class SendRunnable implements Runnable {

    final ActionController.ClickAction task;

    SendRunnable(final ActionController.ClickAction clickAction) {
        this.task = clickAction;
    }

    @Override
    public final void run() {
        ActionDispatcher.dispatch(this.task.message, 0, null);
    }
}
