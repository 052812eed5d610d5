/*
 * Broadcast receiver bound to one GalleryActivity; it reloads that activity's snapshots on every
 * intent it gets, without reading the intent's action or extras.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norletor.kapp.GalleryActivity;

public final class GalleryReceiver extends BroadcastReceiver {
    public GalleryReceiver(final GalleryActivity activity) {
        this.activity = activity;
    }

    final GalleryActivity activity;

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        activity.reloadSnapshots();
    }
}
