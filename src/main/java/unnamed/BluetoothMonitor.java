package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Watches whether Bluetooth is on, for the listeners waiting on it. */
public final class BluetoothMonitor {
    final Map<StateListener, ListenerState> listeners = new ConcurrentHashMap<StateListener, ListenerState>();

    final Context context;

    final Handler handler;

    public interface StateListener {
        void onStateChanged(boolean enabled);
    }

    final class ListenerState {

        public boolean enabled;

        public ListenerState(boolean enabled) {
            this.enabled = enabled;
        }
    }

    public static final class Holder {
        private static BluetoothMonitor instance;

        /** Makes the monitor with the application context of its first user, the Bluetooth network layer. */
        public static synchronized BluetoothMonitor getInstance(Context context) {
            if (instance == null) {
                instance = new BluetoothMonitor(context.getApplicationContext());
            }
            return instance;
        }

        public static synchronized BluetoothMonitor getInstance() {
            return instance;
        }
    }

    public static final class Provider {

        public static BluetoothMonitor get() {
            return Holder.getInstance();
        }
    }

    private BluetoothMonitor(Context context) {
        this.context = context;
        // Background thread.
        this.handler = new HandlerProvider("BluetoothMonitor Thread");
        context.registerReceiver(new BluetoothStateNotifier(this), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, handler);
    }

    public final void removeListener(StateListener listener) {
        listeners.remove(listener);
    }
}
