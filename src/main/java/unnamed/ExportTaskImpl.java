package unnamed;

import android.os.AsyncTask;

import java.util.List;

/**
 * Runs an {@link Exporter} off the main thread; on the main thread it then hands the result to the exporter
 * ({@link Exporter#setEnabled}) and to the callback.
 */
final class ExportTaskImpl extends AsyncTask<Void, Void, Boolean> implements ExportTask {
  private final Exporter exporter;
  private ExportCallback callback;
  private String status;
  private List<MessageSource> messages;

  ExportTaskImpl(Exporter exporter) {
    this.exporter = exporter;
  }

  @Override
  public void start(String status, List<MessageSource> messages) {
    this.status = status;
    this.messages = messages;
    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  public void setCallback(ExportCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    try {
      return messages != null && !messages.isEmpty() && exporter.export(status, messages);
    } catch (RuntimeException e) {
      Logger.error("ExportTask", e, "Export failed.");
      return false;
    } finally {
      if (messages != null) {
        for (MessageSource source : messages) {
          source.close();
        }
      }
    }
  }

  @Override
  protected void onPostExecute(Boolean success) {
    exporter.setEnabled(success);
    if (callback != null) {
      if (success) {
        callback.onSuccess();
      } else {
        callback.onFailure();
      }
    }
  }
}
