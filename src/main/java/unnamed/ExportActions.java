/*
 * Entry points for exporting or sharing a PDF, each yielding an ExportTask.
 */
package unnamed;

/**
 * 导出操作
 */
public interface ExportActions {

  ExportTask exportPdf();

  ExportTask exportPdfThen(Runnable onDone);

  ExportTask sharePdf();

  ExportTask sharePdfThen(Runnable onDone);
}
