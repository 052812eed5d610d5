package unnamed;

import android.app.Activity;

/**
 * The exports of a screen's pages: a JPEG image and a PDF handed on to another app, and the PDF uploaded to
 * Google Drive or to Evernote. Each export runs as an {@link ExportTask}; an upload's onDone runs when it is over.
 */
public final class ExportActionsImpl implements ExportActions {
  private final Activity activity;
  private final DriveAuthManager driveAuth;

  public ExportActionsImpl(Activity activity, DriveAuthManager driveAuth) {
    this.activity = activity;
    this.driveAuth = driveAuth;
  }

  private PdfPageWriter newPageWriter() {
    return new PdfPageWriter(new MessageInterpreter(), new AndroidWatermarkSpec(activity));
  }

  /** The pages as a PDF written to the target, then handed to the listener. */
  private ExportTask pdfTask(OutputTarget target, ExportListener listener) {
    return new ExportTaskImpl(new PdfExporter2(target, new BufferedPdfWriterFactory(), newPageWriter(), listener));
  }

  /** The first page as a JPEG image (also put in the device's pictures). */
  public ExportTask exportImage() {
    OutputTarget target = new FileOutputTarget(activity);
    return new ExportTaskImpl(new JpegExporter(activity, target, new MessageInterpreter(),
        new AndroidWatermarkSpec(activity), new ShareExportListener(activity, null)));
  }

  @Override
  public ExportTask exportPdf() {
    return exportPdfThen(null);
  }

  @Override
  public ExportTask exportPdfThen(Runnable onDone) {
    return pdfTask(new FileOutputTarget(activity), new ShareExportListener(activity, onDone));
  }

  @Override
  public ExportTask sharePdf() {
    return sharePdfThen(null);
  }

  /** The pages as a PDF uploaded to Google Drive (asking to sign in first if no account is chosen). */
  @Override
  public ExportTask sharePdfThen(Runnable onDone) {
    return new ExportTaskImpl(new PdfExporter(new FileOutputTarget(activity), new BufferedPdfWriterFactory(),
        newPageWriter(), driveAuth, new UploadCallbackImpl(activity), onDone));
  }

  /** The pages as a PDF in a new note of the chosen Evernote notebook. */
  public ExportTask uploadToEvernote(String title, Runnable onDone) {
    OutputTarget target = new FileOutputTarget(activity);
    return pdfTask(target, new EvernoteUploadListener(activity.getApplicationContext(), target, title, onDone));
  }
}
