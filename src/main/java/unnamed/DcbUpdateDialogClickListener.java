/*
 * Starts a device update from the dialog. It stores a flag saying the update dialog is required
 * and sends a power reset to the host session. One second later, DcbUpdateDelayedRunnable resets
 * the update state and disconnects.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.norletor.kapp.App;
import com.norletor.kapp.liveboard.ConnectionLayout;

public final class DcbUpdateDialogClickListener implements DialogInterface.OnClickListener {

    final ConnectionLayout layout;

    public DcbUpdateDialogClickListener(final ConnectionLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        // commit writes synchronously, so the flag is saved before the reset is sent.
        preferences.edit()
                .putBoolean("PREF_DCB_UPDATE_DIALOG_REQUIRED", true)
                .commit();

        layout.connection.hostSession.sendDevicePowerReset();

        // A Handler built without a Looper uses the calling thread's looper, which for dialog
        // clicks is the main thread.
        new Handler().postDelayed(new DcbUpdateDelayedRunnable(this), 1000);
    }

}
