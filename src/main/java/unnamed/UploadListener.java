/*
 * Relays the outcome of an upload started by PdfExporter to that exporter's ExportListener, and
 * runs the exporter's onDone after both success and error.
 */
package unnamed;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;

/**
 * 上传监听器
 */
final class UploadListener implements CloudExporter.ExportListener {
  /**
   * 包装导出器实例。
   */
  final PdfExporter exporter;

  /**
   * 创建一个上传监听器的实例
   *
   * @param exporter 包装导出器实例
   */
  UploadListener(PdfExporter exporter) {
    this.exporter = exporter;
  }

  /**
   * 上传完成返回成功
   */
  @Override
  public final void onSuccess() {
    // On success the listener receives no URI and no path.
    exporter.listener.onSuccess(null /*uri*/, null /*path*/);
    if (exporter.onDone != null) { exporter.onDone.run(); }
  }

  /**
   * 返回上传完成失败。
   *
   */
  @Override
  public final void onError(Exception e) {
    // Only a GoogleJsonResponseException is reported to the listener, as an auth error; any other
    // exception is just logged, so the listener is not told.
    if (e instanceof GoogleJsonResponseException) {
      exporter.listener.onAuthError();
    } else {
      Logger.i(PdfExporter.TAG, "error during the uploading: " + e);
    }
    if (exporter.onDone != null) { exporter.onDone.run(); }
  }
}
