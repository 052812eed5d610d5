package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Watches whether Bluetooth is on, for the listeners waiting on it. */
public final class BluetoothMonitor {
    final Map<StateListener, Boolean> listeners = new ConcurrentHashMap<StateListener, Boolean>();

    public interface StateListener {
        void onStateChanged(boolean enabled);
    }

    public static final class Holder {
        private static final BluetoothMonitor instance = new BluetoothMonitor();

        public static BluetoothMonitor getInstance() {
            return instance;
        }
    }

    public final void removeListener(StateListener listener) {
        listeners.remove(listener);
    }
}
