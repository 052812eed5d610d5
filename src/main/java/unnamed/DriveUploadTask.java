/*
 * Uploads one local PDF file to Google Drive in the background, inside a folder named "Board
 * Capture". The constructor builds the Drive client from DriveAuthManager's credential.
 * doInBackground looks the folder up, creates it if absent, then creates the file under it. Any
 * exception is stored and the task cancels itself. AsyncTask then calls onCancelled, which reports
 * the error to the listener and logs it, instead of onPostExecute, which reports success.
 */
package unnamed;

import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.norletor.kapp.App;
import com.norletor.kapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DriveUploadTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = DriveUploadTask.class.getSimpleName();

    private File file;
    private String fileName;
    private CloudExporter.ExportListener listener;
    /**
     * Carries the failure from the background thread to onCancelled; stays null when the task was
     * cancelled from outside.
     */
    private Exception e = null;
    private Drive drive = null;
    private DriveAuthManager authManager;

    public DriveUploadTask(DriveAuthManager authManager, CloudExporter.ExportListener listener, File file, String fileName) {
        this.authManager = authManager;
        this.file = file;
        this.fileName = fileName;
        this.listener = listener;


        // The client is built on the constructing thread, so it uses whatever credential
        // DriveAuthManager returns at construction time, not at upload time.
        drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), DriveAuthManager.getCredential())
                .setApplicationName(App.getInstance().getString(R.string.app_name))
                .build();

    }

    private Void uploadToDrive() {


        try {
            String workingFolder = null;

            String query = "mimeType = 'application/vnd.google-apps.folder' " +
                    "and name = 'Board Capture' " +
                    "and trashed = false";
            FileList result = drive.files().list().setQ(query).execute();
            List<com.google.api.services.drive.model.File> folders = result.getFiles();
            // Several folders with that name may exist; the first one the query returns is used,
            // and an empty result leads to creating a new folder.
            if (folders != null && folders.size() > 0) {
                com.google.api.services.drive.model.File folder = folders.get(0);
                workingFolder = folder.getId();
            }
            Logger.debug(TAG, "workingFolder = " + workingFolder);

            if (workingFolder == null) {
                com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
                file.setName("Board Capture");
                file.setMimeType("application/vnd.google-apps.folder");
                com.google.api.services.drive.model.File folder = drive.files().create(file).execute();
                workingFolder = folder.getId();
            }
            Logger.debug(TAG, "workingFolder = " + workingFolder);

            // If no folder id was obtained, the upload is skipped without raising an error, so the
            // listener still gets onSuccess.
            if (workingFolder != null) {
                com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File();
                metadata.setName(fileName);
                metadata.setMimeType("application/pdf");
                // Drive does not require unique names, so repeating an export with the same
                // fileName adds another file under the folder rather than replacing one.
                List<String> parents = new ArrayList<>();
                parents.add(workingFolder);
                metadata.setParents(parents);
                FileContent content = new FileContent("application/pdf", file);
                drive.files().create(metadata, content).execute();
            }
        } catch (Exception error) {
            this.e = error;
            // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute once
            // doInBackground returns; that is the only way the stored error reaches the listener.
            cancel(true);
        }
        return null;
    }


    @Override
    protected void onCancelled() {
        // A null error means the cancellation came from outside the task, so only a log line is
        // written and the listener hears nothing.
        if (e != null) {
            if (listener != null) {
                listener.onError(e);
            }
            if (e instanceof GooglePlayServicesAvailabilityIOException) {
                String msg = "GooglePlayServicesAvailabilityIOException error:" + e;
                Logger.warn(TAG, msg);
            } else if (e instanceof UserRecoverableAuthIOException) {
                String msg = "UserRecoverableAuthIOException error:" + ((UserRecoverableAuthIOException) e).getCause().toString();
                Logger.warn(TAG, msg);
            } else {
                String msg = "The following error occurred" + e.getMessage();
                Logger.warn(TAG, msg);
            }
        } else {
            String msg = "Request cancelled.";
            Logger.warn(TAG, msg);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        return uploadToDrive();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
