package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

/** Tells the monitor's listeners whose last known Bluetooth state differs that Bluetooth is now on or off. */
final class BluetoothStateNotifier extends BroadcastReceiver implements Runnable {

    final BluetoothMonitor monitor;

    BluetoothStateNotifier(BluetoothMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        run();
    }

    @Override
    public final void run() {
        BluetoothAdapter adapter = ((BluetoothManager) monitor.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        boolean enabled = adapter != null && adapter.isEnabled();
        for (Map.Entry<BluetoothMonitor.StateListener, BluetoothMonitor.ListenerState> entry : monitor.listeners.entrySet()) {
            if (entry.getValue().enabled == enabled) {
                continue;
            }

            entry.getKey().onStateChanged(enabled);
            entry.getValue().enabled = enabled;
        }
    }
}
