package unnamed;

import java.io.File;

public interface CloudExporter {
    void setCallback(CloudExporter.ResultListener callback);

    String createNote(String drawingUri, boolean synchronous, boolean retry);

    void uploadFile(File file, String mimeType, String encoding);

    void signOut();

    boolean isSignedIn();

    public interface ResultListener {
        void onSuccess();

        void onError(Exception exception);
    }
}
