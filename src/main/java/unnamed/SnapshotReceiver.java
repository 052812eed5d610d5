/*
 * Refreshes the activity's snapshot grid on every broadcast it receives. The intent's action and
 * extras are ignored, so the registered filter decides what triggers it.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norletor.kapp.SnapshotActivity;

public final class SnapshotReceiver extends BroadcastReceiver {
    final SnapshotActivity activity;

    public SnapshotReceiver(SnapshotActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        SnapshotActivity.refreshGrid(activity);
    }
}
