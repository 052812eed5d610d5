/*
 * Turns a broadcast into an add or a remove on HttpErrorSimulator's table. The extras name a
 * method, exactly one of url or startsWith, an error, a delay ("time") and a repeat count. A
 * missing error removes the matching key; otherwise the error is read as a status code or an
 * HttpFailureType name.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

final class SimulatorReceiver extends BroadcastReceiver {

    final HttpErrorSimulator simulator;

    SimulatorReceiver(HttpErrorSimulator simulator) {
        this.simulator = simulator;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String method = intent.getStringExtra("method");
        String url = intent.getStringExtra("url");
        String startsWith = intent.getStringExtra("startsWith");
        // Rejects both set or both empty, so exactly one matching mode is chosen.
        if (TextUtils.isEmpty(url) == TextUtils.isEmpty(startsWith)) {
            Logger.warn("KappHttpErrorSimulator", "Only use url or startsWith");
            return;
        }
        url = url != null ? url : startsWith;

        // The prefix flag follows whether the startsWith extra is present at all.
        HttpErrorSimulator.SimulationKey simulationKey = new HttpErrorSimulator.SimulationKey(method, url, startsWith != null);

        String message = intent.getStringExtra("error");
        long delay = intent.getLongExtra("time", 0);
        // The default 0 repeat means the entry applies once.
        int repeat = intent.getIntExtra("repeat", 0);

        if (TextUtils.isEmpty(message)) {
            // Removal needs the same method, URL and mode as the add, because all three take part
            // in key equality.
            simulator.pendingSimulations.remove(simulationKey);
            Logger.debug("KappHttpErrorSimulator", "Removed %s", simulationKey);
            return;
        }

        HttpErrorSimulator.SimulatedError simulatedError = null;
        try {
            // A non-numeric error leaves this null. The next attempt replaces it only if the
            // string names an HttpFailureType constant.
            simulatedError = new HttpErrorSimulator.SimulatedError(Integer.parseInt(message), delay, repeat);
        } catch (Exception e) {
        }
        try {
            simulatedError = new HttpErrorSimulator.SimulatedError(
                    BaseClient.HttpFailure.HttpFailureType.valueOf(message), delay, repeat);
        } catch (Exception e) {
        }
        if (simulatedError != null) {
            simulator.pendingSimulations.put(simulationKey, simulatedError);
            Logger.debug("KappHttpErrorSimulator", "Added  %s: %s", message, url);
        } else {
            Logger.warn("KappHttpErrorSimulator", "Not valid: " + intent);
        }
    }
}
