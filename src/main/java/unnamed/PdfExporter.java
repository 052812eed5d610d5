/*
 * Writes a message history as a PDF into an OutputTarget, then passes the finished file to
 * DriveAuthManager for an authorized upload. export opens the target stream, wraps it in a
 * PdfWriter from the factory and lets the PageWriter render the pages. Only when rendering
 * succeeds does it finish the document, attach an UploadListener to the uploader and start
 * authorization with an UploadStarter. The package-private fields are read by those two helpers,
 * and UploadListener later reports the upload outcome to the listener and to onDone.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * 封装 pdf 格式导出的工具类。
 *
 * @see PdfRenderer
 *
 * @see DriveAuthManager
 */
class PdfExporter implements Exporter {
  /**
   * Also used by UploadListener as its log tag.
   */
  static final String TAG = PdfExporter.class.getSimpleName();

  private PageWriter renderer;

  OutputTarget target;

  DriveAuthManager uploader;

  ExportListener listener;

  Runnable onDone;

  private PdfWriterFactory writerFactory;

  /**
   * 创建 PDF 导出器。
   *
   * @param target        导出目标
   * @param writerFactory PDF 写入器工厂
   * @param renderer      PDF 渲染器
   * @param uploader      驱动身份验证经理
   * @param listener      导出监听器
   * @param onDone        结束后运行的回调，可为空
   */
  public PdfExporter(OutputTarget target,
                     PdfWriterFactory writerFactory,
                     PageWriter renderer,
                     DriveAuthManager uploader,
                     ExportListener listener,
                     Runnable onDone) {
    this.target = target;
    this.writerFactory = writerFactory;
    this.renderer = renderer;
    this.uploader = uploader;
    this.listener = listener;
    this.onDone = onDone;
  }

  /**
   * Enabling has no effect, so export runs whenever it is called.
   */
  @Override
  public void setEnabled(boolean enabled) {
    /* no-op */
  }

  /**
   * 将消息列表导出到当前 OutPut 中。
   *
   * @param status  文件名及文档标题
   * @param history 消息源列表
   * @return 是否导出成功
   */
  @Override
  public final boolean export(String status, List<MessageSource> history) {
    boolean result;
    OutputStream targetStream = null;
    try {
      String extension = "pdf";
      // For example, a status of "Chat" gives "Chat.pdf", which is also used as the upload label.
      String fileName = status + '.' + extension;
      targetStream = target.openStream(extension, fileName);
      PdfWriter pdfWriter = writerFactory.createWriter(targetStream);
      pdfWriter.setAuthor(status);
      pdfWriter.setTitle(status);

      // The && skips isWritable when rendering fails; if either check is false, nothing is
      // finished or uploaded and false is returned.
      result = renderer.writePages(pdfWriter, history) && target.isWritable();
      if (result) {
        pdfWriter.finish();

        // This must be set before authorize, because UploadStarter reads uploader.exportListener
        // to build the upload task.
        uploader.exportListener = new UploadListener(this);
        String label = status + '.' + extension;
        // The returned result covers only the local write; the upload outcome reaches
        // UploadListener instead.
        uploader.authorize(new UploadStarter(this, label));
      }
    } catch (Exception e) {
      // Any exception, including one from openStream or createWriter, makes export return false.
      Logger.error(TAG, "export failed.", e);
      result = false;
    } finally {
      // The stream is closed on every path, including after a successful finish; a close failure
      // is only logged and does not change the result.
      if (targetStream != null) {
        try {
          targetStream.close();
        } catch (IOException e) {
          Logger.error(TAG, "Unable to close export output stream.", e);
        }
      }
    }

    return result;
  }
}
