package unnamed;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.norletor.kapp.R;

/**
 * Puts a finished PDF export into a new Evernote note (in the notebook the settings chose), then tells the user.
 */
final class EvernoteUploadListener implements ExportListener, CloudExporter.ExportListener {
  private final Context context;
  private final OutputTarget target;
  private final String title;
  private final Runnable onDone;

  EvernoteUploadListener(Context context, OutputTarget target, String title, Runnable onDone) {
    this.context = context;
    this.target = target;
    this.title = title;
    this.onDone = onDone;
  }

  @Override
  public void onSuccess(Uri uri, String mimeType) {
    CloudExporter exporter = EvernoteManager.getClient(context, true);
    exporter.setListener(this);
    exporter.exportFile(target.getFile(), target.getFile().getName(), title);
  }

  @Override
  public void onAuthError() {
    onError(null);
  }

  @Override
  public void onSuccess() {
    Toast.makeText(context, R.string.upload_done, Toast.LENGTH_LONG).show();
    if (onDone != null) { onDone.run(); }
  }

  @Override
  public void onError(Exception exception) {
    Toast.makeText(context, R.string.upload_failed, Toast.LENGTH_LONG).show();
    if (onDone != null) { onDone.run(); }
  }
}
