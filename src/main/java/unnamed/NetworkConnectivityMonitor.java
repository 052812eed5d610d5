/*
 * Tracks device connectivity and tells registered listeners when it changes. Each listener is
 * stored with the last state it was given. A CONNECTIVITY_ACTION receiver and the refresh task
 * posted by addListener both compare that state with isConnected and notify on a difference. Both
 * run on the monitor's handler thread, which is a dedicated HandlerThread for the shared instance
 * built in MonitorHolder.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("HardcodedNonLog")
public final class NetworkConnectivityMonitor {

    /**
     * Package-visible so ConnectivityReceiver and ConnectivityRefreshTask can read and update each
     * listener's state.
     */
    final Map<ConnectivityListener, ListenerState> listeners = new ConcurrentHashMap<ConnectivityListener, ListenerState>();

    private final Context context;

    private final Handler handler;

    private final HandlerThread thread;

    private BroadcastReceiver receiver = new ConnectivityReceiver(this);

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean connected);
    }

    final class ListenerState {

        /**
         * Holds the last value delivered to the listener, or its default until a refresh corrects
         * it.
         */
        public boolean connected;

        public ListenerState(boolean connected) {
            this.connected = connected;
        }
    }

    public static final class MonitorHolder {

        private static final NetworkConnectivityMonitor instance;

        static {
            // Called before AppContext.context is read below.
            AppContext.Holder.getInstance(); // Eager init.
            instance = new NetworkConnectivityMonitor(AppContext.context, null);
        }

        public static NetworkConnectivityMonitor getInstance() {
            return instance;
        }
    }

    private NetworkConnectivityMonitor(Context context, Handler handler) {
        this.context = context;

        // With no handler supplied, a private looper thread keeps receiver callbacks off the
        // caller's thread.
        if (handler == null) {
            // Background thread.
            thread = new HandlerThread("NetworkConnMonitor Thread");
            thread.start();
            this.handler = new Handler(thread.getLooper());
        } else {
            this.handler = handler;
            thread = null;
        }

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Passing the handler makes onReceive run on its looper. A null permission accepts
        // broadcasts from any sender.
        context.registerReceiver(receiver, filter, null, this.handler);
    }

    public final void removeListener(ConnectivityListener listener) {
        listeners.remove(listener);
    }

    public final void addListener(ConnectivityListener listener, boolean defaultConnected) {

        // put returns the previous state, so the assertion flags a duplicate registration. The new
        // default replaces the old state either way.
        Asserts.assertNull(null, listeners.put(listener, new ListenerState(
                defaultConnected)));

        // If the real state differs from defaultConnected, the listener is called back on the
        // handler thread.
        handler.post(new ConnectivityRefreshTask(NetworkConnectivityMonitor.this));
    }

    public final boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network counts as disconnected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
