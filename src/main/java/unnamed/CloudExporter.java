/*
 * Interface for exporting a file to a cloud service, with login state and a listener that reports
 * success or an exception.
 */
package unnamed;

import java.io.File;

public interface CloudExporter {
    void setListener(CloudExporter.ExportListener listener);

    String buildFileName(String prefix, boolean yearIncluded, boolean isHybrid);

    void exportFile(File file, String filename, String title);

    void login();

    boolean isLoggedIn();

    /**
     * Receives the outcome of exportFile: onSuccess, or onError with the exception that stopped
     * the export.
     */
    public interface ExportListener {
        void onSuccess();

        void onError(Exception exception);
    }
}
