package com.norletor.kapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.GridView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.DeleteSnapshotsRunnable;
import unnamed.DriveAuthManager;
import unnamed.ExportActionsImpl;
import unnamed.ExportTask;
import unnamed.GalleryActivityCallback;
import unnamed.GalleryReceiver;
import unnamed.ImageDecoder;
import unnamed.Logger;
import unnamed.MessageSource;
import unnamed.Session;
import unnamed.Snapshot2;
import unnamed.SnapshotGridAdapter;

/**
 * A grid of one session's snapshots: a tap shows one full screen, a long press selects several to export or delete.
 */
public class GalleryActivity extends LibraryGalleryActivityBase {

    private static final String TAG = "GalleryActivity";
    public static final String EXTRA_SESSION_PATH = "com.norletor.intent.extra.GALLERY_SESSION_PATH";
    public static final String EXTRA_HOME_AS_UP = "com.norletor.intent.extra.GALLERY_HOME_AS_UP";
    /** Sent through LocalBroadcastManager when a session's snapshots change. */
    public static final String ACTION_SNAPSHOTS_CHANGED = "com.norletor.kapp.action.SNAPSHOTS_CHANGED";

    private String sessionPath;
    private Session session;
    private List<Snapshot2> snapshots = new ArrayList<Snapshot2>();
    private GridView grid;
    private Dialog dialog;
    private GalleryReceiver receiver;

    public static void start(Activity from, String sessionPath, Class<? extends GalleryActivity> target, boolean homeAsUp) {
        if (sessionPath == null) {
            throw new IllegalArgumentException("persistedSession must not be null");
        }
        Intent intent = new Intent(from, target);
        intent.putExtra(EXTRA_SESSION_PATH, sessionPath);
        intent.putExtra(EXTRA_HOME_AS_UP, homeAsUp);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        getActionBar().setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra(EXTRA_HOME_AS_UP, false));
        sessionPath = getIntent().getStringExtra(EXTRA_SESSION_PATH);
        try {
            session = Session.load(new File(sessionPath));
        } catch (IOException e) {
            Logger.error(TAG, e, "Failed to load session %s", sessionPath);
            finish();
            return;
        }
        getActionBar().setTitle(session.name);
        grid = (GridView) findViewById(R.id.gallery_grid);
        setItemsView(grid, R.menu.menu_gallery_action, R.id.gallery_action_export_image);
        receiver = new GalleryReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(ACTION_SNAPSHOTS_CHANGED));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (session != null) {
            reloadSnapshots();
        }
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        setDialog(this, null);
        super.onDestroy();
    }

    public void reloadSnapshots() {
        snapshots = session.getSnapshots();
        if (snapshots.isEmpty()) {
            // the last snapshot's deletion also deleted the session
            finish();
            return;
        }
        List<ImageDecoder> items = new ArrayList<ImageDecoder>();
        for (Snapshot2 snapshot : snapshots) {
            items.add(new ImageDecoder(0, 0, snapshot, 2));
        }
        grid.setAdapter(new SnapshotGridAdapter(this, items));
    }

    @Override
    protected void openItem(int position) {
        SnapshotActivity.start(this, sessionPath, position);
    }

    @Override
    public void onActionItemSelected(int itemId) {
        List<Integer> positions = getSelectedPositions();
        ArrayList<Snapshot2> selected = new ArrayList<Snapshot2>();
        for (int position : positions) {
            selected.add(snapshots.get(position));
        }
        if (itemId == R.id.gallery_action_delete) {
            new DeleteSnapshotsRunnable(this, selected).run();
        } else {
            ExportActionsImpl actions = new ExportActionsImpl(this, new DriveAuthManager(this));
            ExportTask task = itemId == R.id.gallery_action_export_image ? actions.exportImage() : actions.exportPdf();
            List<MessageSource> pages = new ArrayList<MessageSource>();
            for (Snapshot2 snapshot : selected) {
                pages.add(snapshot.openMessages());
            }
            setDialog(this, ProgressDialog.show(this, null, getString(R.string.loading), true));
            task.setCallback(new GalleryActivityCallback(this));
            task.start(session.name, pages);
        }
        finishActionMode();
    }

    public static Dialog getDialog(GalleryActivity activity) {
        return activity.dialog;
    }

    public static void setDialog(GalleryActivity activity, Dialog dialog) {
        if (activity.dialog != null) {
            activity.dialog.dismiss();
        }
        activity.dialog = dialog;
    }
}
