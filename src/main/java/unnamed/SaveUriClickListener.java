/*
 * On the retry dialog's button, records the retry and raises the stored retry count when there is
 * a URI and board info. It then asks the connection to reconnect to the board in every case.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;

import com.norletor.kapp.App;
import com.norletor.kapp.R;
import com.norletor.kapp.liveboard.ConnectionLayout;

public final class SaveUriClickListener implements DialogInterface.OnClickListener {

    final ConnectionLayout.RetryDialogAction owner;
    final Uri uri;
    final int retryCount;

    public SaveUriClickListener(final ConnectionLayout.RetryDialogAction owner, final Uri uri, final int retryCount) {
        this.owner = owner;
        this.uri = uri;
        this.retryCount = retryCount;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Example: with retryCount 2 the event carries "2" and the preference becomes 3. If the
        // URI, the layout state or its board info is null, nothing is logged or stored, but the
        // reconnect below still runs.
        if (uri != null && owner.layout.state != null && owner.layout.state.boardInfo != null) {
            AnalyticsEventLogger.trackRetryDialog(
                    false, String.valueOf(retryCount), uri, owner.layout.state);
            final SharedPreferences prefs = EncryptedSharedPreferences.getInstance(App.getInstance());
            // apply writes in the background, so the reconnect does not wait for the write.
            prefs.edit()
                    .putInt(App.getInstance().getString(R.string.pref_key_app_retry_count), retryCount + 1)
                    .apply();
        }
        owner.layout.connection.reconnectBoard2();
    }

}
