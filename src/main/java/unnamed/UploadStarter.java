/*
 * Callback for DriveAuthManager that, once authorization is done, uploads the exporter's target
 * file under the given name.
 */
package unnamed;

import java.io.File;

/**
 * 授权完成后启动上传任务。
 */
final class UploadStarter implements DriveAuthManager.AuthCallback {
  /**
   * 包装导出器对象
   */
  final PdfExporter exporter;

  /**
   * This is the status plus ".pdf", as built by PdfExporter.export.
   */
  final String fileName;

  /**
   * 初始化
   *
   * @param exporter 包装导出器对象
   * @param fileName 传递给上传任务的文件名
   */
  UploadStarter(PdfExporter exporter, String fileName) {
    this.exporter = exporter;
    this.fileName = fileName;
  }

  /**
   * 登录认证结束，开始上传
   */
  @Override
  public final void onAuthorized() {
    DriveAuthManager uploader = exporter.uploader;
    // The file is taken from the target, not from the export stream, which export has already
    // closed.
    File file = exporter.target.getFile();
    // The listener passed here is the UploadListener that export stored on the uploader, so it
    // receives this upload's outcome.
    new DriveUploadTask(uploader,
        uploader.exportListener,
        file,
        fileName
    ).execute();
  }
}
