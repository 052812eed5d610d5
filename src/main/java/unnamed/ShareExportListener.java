package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.norletor.kapp.R;

/**
 * Hands a finished export on: the user picks the app to send it to (or to view it with).
 */
final class ShareExportListener implements ExportListener {
  private final Context context;
  private final Runnable onDone;

  ShareExportListener(Context context, Runnable onDone) {
    this.context = context;
    this.onDone = onDone;
  }

  @Override
  public void onSuccess(Uri uri, String mimeType) {
    Intent send = new Intent(Intent.ACTION_SEND).setType(mimeType).putExtra(Intent.EXTRA_STREAM, uri);
    context.startActivity(Intent.createChooser(send, context.getString(R.string.export_title)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    if (onDone != null) { onDone.run(); }
  }

  @Override
  public void onAuthError() {
    Toast.makeText(context, R.string.export_failed, Toast.LENGTH_LONG).show();
    if (onDone != null) { onDone.run(); }
  }
}
