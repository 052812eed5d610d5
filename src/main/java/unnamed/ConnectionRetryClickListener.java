/*
 * Dialog button handler for a connection retry prompt: it optionally records analytics and a retry
 * count, optionally clears the activity's selection, then disconnects the board through the owning
 * layout's connection.
 */
package unnamed;

import android.content.DialogInterface;
import android.net.Uri;

import com.norletor.kapp.App;
import com.norletor.kapp.R;
import com.norletor.kapp.liveboard.ConnectionLayout;

import java.util.List;

public final class ConnectionRetryClickListener implements DialogInterface.OnClickListener {
    final ConnectionLayout.RetryDialogAction owner;
    final Uri uri;
    final int attempt;
    final boolean clearList;

    public ConnectionRetryClickListener(ConnectionLayout.RetryDialogAction owner, Uri uri, int attempt, boolean clearList) {
        this.owner = owner;
        this.uri = uri;
        this.attempt = attempt;
        this.clearList = clearList;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Analytics and the stored retry count are written only when a URI was given and the
        // layout has state with board info.
        if (uri != null && owner.layout.state != null && owner.layout.state.boardInfo != null) {
            AnalyticsEventLogger.trackRetryDialog(true, String.valueOf(attempt), uri, owner.layout.state);
            // The stored count is set to 1, not incremented.
            EncryptedSharedPreferences.getInstance(App.getInstance()).edit().putInt(App.getInstance().getString(R.string.pref_key_app_retry_count), 1).apply();
        }
        if (this.clearList) {
            ConnectionLayout.getLiveBoardActivity(owner.layout).setSelectedItems((List) null);
        }
        // Runs on every button press, whichever branches above were taken.
        owner.layout.connection.disconnectBoard();
    }
}
