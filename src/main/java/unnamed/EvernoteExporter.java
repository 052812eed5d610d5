package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.EvernoteUtil;
import com.evernote.client.conn.mobile.FileData;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.norletor.kapp.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

final class EvernoteExporter implements CloudExporter {
    /**
     * The {@link EvernoteSession} this class uses to talk to Evernote.
     */
    EvernoteSession session;
    CloudExporter.ExportListener listener;
    private Context context;

    /**
     * Init an {@link EvernoteExporter}
     * @param context
     * @param session The {@link EvernoteSession} to use.
     */
    public EvernoteExporter(Context context, EvernoteSession session) {
        this.context = context;
        this.session = session;
        setListener(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String buildFileName(String prefix, boolean yearIncluded, boolean isHybrid) {
        String pattern = "";
        if (yearIncluded) {
            pattern += "yyyy-";
        }
        pattern += "MM-dd-HH-mm";

        pattern += "-ss";

        String date = new SimpleDateFormat(pattern).format(new Date());

        if (prefix == null || prefix.isEmpty()) {
            return date;
        } else {
            return prefix + date;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setListener(CloudExporter.ExportListener listener) {
        if (listener == null) {
            this.listener = new NoOpExportListener(this);
        } else {
            this.listener = listener;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void exportFile(File file, String filename, String title) {
        InputStream is = null;
        try {
            String path = file.getAbsolutePath();
            is = new BufferedInputStream(new FileInputStream(path));
            FileData fileData = new FileData(EvernoteUtil.hash(is), file);
            // Set the file as a Resource
            final Resource resource = new Resource();
            resource.setData(fileData);
            resource.setMime("application/pdf");
            ResourceAttributes attributes = new ResourceAttributes(); // for evernote to display the file name
            attributes.setFileName(filename);
            resource.setAttributes(attributes);
            // Build Note, title and body are required
            Note note = new Note();
            note.setTitle(title);
            // Add body
            String nBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
            nBody += "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">";
            nBody += "<en-note>";
            nBody += "<p>" +
                    context.getString(R.string.evernote_body) +
                    "</p>";
            // Add the resource corresponding to the media tag:
            nBody += EvernoteUtil.createEnMediaTag(resource);
            nBody += "</en-note>";
            note.setContent(nBody);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String guid = pref.getString(context.getString(R.string.pref_key_upload_services_evernote_notebook), "");
            if (!guid.isEmpty()) {
                note.setNotebookGuid(guid);
            }
            // Add resource to the Note
            note.addToResources(resource);
            // Send the Note to Evernote
            session.getClientFactory().createNoteStoreClient().createNote(note, new NoteCreateCallback(this));
        } catch (Throwable t) {
            Logger.error("EvernoteExporter", "Evernote create note failed.", t);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                Logger.error("EvernoteExporter", "Unable to close input stream.", e);
            }
        }

    }

    /**
     * Check if user logged into Evernote account.
     * @return boolean if user logged into Evernote account.
     */
    @Override
    public final boolean isLoggedIn() {
        return session.isLoggedIn();
    }

    /**
     * Provide login point so that user can authenticate
     * their Evernote account.
     */
    @Override
    public final void login() {
        session.authenticate(context);
    }
}
