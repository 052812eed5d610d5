/*
 * Export listener that shows a long toast on an auth error and does nothing on success.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.norletor.kapp.App;
import com.norletor.kapp.R;

public final class UploadCallbackImpl implements ExportListener {
    private Context context;

    public UploadCallbackImpl(Context context) {
        this.context = context;
    }

    @Override
    public final void onAuthError() {
        // The toast uses the application instance, not the stored context.
        Toast.makeText(App.getInstance(), R.string.google_drive_no_space_message, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onSuccess(Uri uri, String name) {
    }
}
