/*
 * Wraps a click action so that running it passes the action's target to Notifier.show.
 */
package unnamed;

final class ActionRunnable implements Runnable {
    final Actions.ClickAction action;
    ActionRunnable(Actions.ClickAction clickAction)  {
        this.action = clickAction;
    }

    public final void run() {
        Notifier.show(this.action.target, 2, null);
    }
}
