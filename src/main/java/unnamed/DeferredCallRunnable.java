/*
 * Lets the action's performDeferredAction call be handed off and run later as a Runnable.
 */
package unnamed;

final class DeferredCallRunnable implements Runnable {
    final unnamed.Actions actions;

    DeferredCallRunnable(unnamed.Actions actions) {
        this.actions = actions;
    }

    @Override
    public final void run() {
        actions.performDeferredAction();
    }
}
