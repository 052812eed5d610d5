/*
 * Sets up a timed wait for network connectivity on the session presenter and refreshes the
 * presenter, then opens the system Wi-Fi settings. The wait uses one NetworkListener held on the
 * presenter.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.norletor.kapp.LiveBoardActivity;
import com.norletor.kapp.liveboard.ConnectionLayout;

/**
 * Temporarily listen for Internet connectivity when the Settings option is selected.
 */
public final class InternetSettingsClickListener implements DialogInterface.OnClickListener {

    final ConnectionLayout layout;

    public InternetSettingsClickListener(final ConnectionLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final SessionPresenter connection = layout.connection;
        Logger.d(SessionPresenter.TAG, "waitForWebService");
        // One NetworkListener object is both registered with the connectivity monitor and posted
        // as the timeout runnable. It is stored on the presenter so both uses share a single
        // instance.
        connection.networkListener = connection.new NetworkListener((byte) 0);
        NetworkConnectivityMonitor.MonitorHolder.getInstance().addListener(connection.networkListener, false);
        // Give up waiting after ten seconds.
        connection.mainHandler.postDelayed(connection.networkListener, 10000L);
        connection.refresh();
        final LiveBoardActivity activity = ConnectionLayout.getLiveBoardActivity(layout);
        Logger.d("LiveBoardActivity", "showInternetSettings()");
        // Settings is opened last, after the listener is registered, so connectivity changes made
        // there are observed.
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

}
