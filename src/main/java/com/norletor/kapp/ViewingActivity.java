package com.norletor.kapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.evernote.client.android.EvernoteSession;
import com.norletor.kapp.uisettings.CloudServicesScreen;

import java.util.Collections;
import java.util.List;

import unnamed.AlertDialogHelper;
import unnamed.DriveAuthManager;
import unnamed.EvernoteManager;
import unnamed.ExportActionsImpl;
import unnamed.ExportTask;
import unnamed.MessageSource;

/**
 * The base of a screen that shows a session's pages: it exports them (a JPEG image, a PDF, a note in Evernote, a
 * PDF in Google Drive), keeps the pages picked for export, and names the session.
 */
public abstract class ViewingActivity extends Activity {
    /** Whether this screen offers the exports. */
    public boolean exportAllowed = true;
    /** The session's name. */
    protected String sessionName;
    /** The pages picked for export (none: the session's pages). */
    private List<MessageSource> selectedItems;
    private DriveAuthManager driveAuth;
    private ExportActionsImpl exports;
    /** An Evernote export waits for the sign-in; its onDone. */
    private boolean evernoteExportPending;
    private Runnable evernoteExportDone;

    /** The current page. */
    protected abstract MessageSource getMessageSource();

    /** All the session's pages, oldest first. */
    protected abstract List<MessageSource> getMessageSources();

    /** The title that exports carry (file names, document and note titles). */
    protected abstract String getSessionTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionName = App.createSessionName();
        driveAuth = new DriveAuthManager(this);
        exports = new ExportActionsImpl(this, driveAuth);
    }

    private List<MessageSource> pages() {
        return selectedItems != null ? selectedItems : getMessageSources();
    }

    /** Exports the current page (or the first picked page) as a JPEG image. */
    public void undo() {
        MessageSource page = getMessageSource();
        exports.exportImage().start(getSessionTitle(), selectedItems != null ? selectedItems
                : page == null ? Collections.<MessageSource>emptyList() : Collections.singletonList(page));
    }

    /** Exports the pages as a PDF. */
    public void redo() {
        exports.exportPdf().start(getSessionTitle(), pages());
    }

    /** Uploads the pages as a PDF to Evernote, asking to sign in first if needed; onDone runs when it is over. */
    public void startExport(Runnable onDone) {
        if (!EvernoteManager.getClient(getApplicationContext(), true).isLoggedIn()) {
            evernoteExportPending = true;
            evernoteExportDone = onDone;
            EvernoteManager.getSession(this, true).authenticate(this);
            return;
        }
        exports.uploadToEvernote(getSessionTitle(), onDone).start(getSessionTitle(), pages());
    }

    /** Uploads the pages as a PDF to Google Drive, asking to sign in first if needed; onDone runs when it is over. */
    public void startShare(Runnable onDone) {
        exports.sharePdfThen(onDone).start(getSessionTitle(), pages());
    }

    /**
     * The session is over: its pages go to the cloud service picked for auto-upload, if any.
     * @deprecated the exports take the pages themselves
     */
    @Deprecated
    public void showMessageSources(List<MessageSource> sources) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String service = prefs.getString(CloudServicesScreen.CloudServicesSettings.KEY_UPLOAD_SERVICE, null);
        if (sources == null || !prefs.getBoolean(getString(R.string.pref_key_auto_upload), false)) {
            return;
        }
        ExportTask task = null;
        if (CloudServicesScreen.CloudServicesSettings.EvernoteService.ID.equals(service)
                && EvernoteManager.getClient(getApplicationContext(), true).isLoggedIn()) {
            task = exports.uploadToEvernote(getSessionTitle(), null);
        } else if (CloudServicesScreen.CloudServicesSettings.GoogleDriveService.ID.equals(service)
                && DriveAuthManager.hasStoredAccount()) {
            task = exports.sharePdf();
        }
        if (task != null) {
            task.start(getSessionTitle(), sources);
        }
    }

    public void dismissOverlays() {
        AlertDialogHelper.dismissDialog();
    }

    /** Picks the pages to export (null: the session's pages). */
    public void setSelectedItems(List<MessageSource> items) {
        selectedItems = items;
    }

    /** The Google sign-in's account picker and token screens, and Evernote's sign-in screen, answer here. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EvernoteSession.REQUEST_CODE_OAUTH) {
            boolean pending = evernoteExportPending;
            evernoteExportPending = false;
            if (pending && resultCode == RESULT_OK) {
                startExport(evernoteExportDone);
            }
        } else {
            driveAuth.onActivityResult(requestCode, resultCode, data);
        }
    }
}
