/*
 * Runs as the delayed second step of DcbUpdateDialogClickListener: it sets the app update state to
 * 0, then disconnects that listener's layout connection with true.
 */
package unnamed;

import com.norletor.kapp.App;

final class DcbUpdateDelayedRunnable implements Runnable {

    final DcbUpdateDialogClickListener listener;

    DcbUpdateDelayedRunnable(final DcbUpdateDialogClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        App.getInstance().setUpdateState(0);
        listener.layout.connection.disconnect(true);
    }

}
