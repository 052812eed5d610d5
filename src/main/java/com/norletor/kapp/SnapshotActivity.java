package com.norletor.kapp;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.norletor.kapp.ui.ViewPager;
import com.norletor.kapp.ui.ZoomableImageView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import unnamed.Logger;
import unnamed.Session;
import unnamed.Snapshot2;
import unnamed.SnapshotBitmapLoadTask;
import unnamed.SnapshotPageChangeListener;
import unnamed.SnapshotReceiver;
import unnamed.SnapshotUpdateRunnable;

/**
 * One session's snapshots full screen, one a page, each zoomable; the menu deletes the current one.
 */
public class SnapshotActivity extends FragmentActivity {

    private static final String TAG = "SnapshotActivity";
    /**
     * Also the argument key of each page fragment.
     */
    private static final String EXTRA_POSITION = "com.norletor.intent.extra.SNAPSHOT_POSITION";

    private Session session;
    private List<Snapshot2> snapshots;
    private ViewPager pager;
    private int currentPage;
    private SnapshotReceiver receiver;

    /**
     * The session path and the start page are read back in onCreate.
     */
    public static void start(Activity from, String sessionPath, int position) {
        Intent intent = new Intent(from, SnapshotActivity.class);
        intent.putExtra(GalleryActivity.EXTRA_SESSION_PATH, sessionPath);
        intent.putExtra(EXTRA_POSITION, position);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra(GalleryActivity.EXTRA_SESSION_PATH);
        // A session that fails to load ends the screen before anything is set up, and receiver
        // stays null.
        try {
            session = Session.load(new File(path));
        } catch (IOException e) {
            Logger.error(TAG, e, "Failed to load session %s", path);
            finish();
            return;
        }
        snapshots = session.getSnapshots();
        setContentView(R.layout.activity_snapshot);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        pager = (ViewPager) findViewById(R.id.snapshot_pager);
        pager.setAdapter(new SnapshotPagerAdapter(getSupportFragmentManager()));
        pager.setOnPageChangeListener(new SnapshotPageChangeListener(this));
        // Page 0 when the extra is missing.
        int position = getIntent().getIntExtra(EXTRA_POSITION, 0);
        pager.setCurrentItem(position);
        // Set directly, so currentPage holds the start page whether or not the listener reports
        // it.
        updateCurrentPage(this, position);
        receiver = new SnapshotReceiver(this);
        // Registered last, so onDestroy unregisters it only when onCreate got this far.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(GalleryActivity.ACTION_SNAPSHOTS_CHANGED));
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_snapshot, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.snapshot_delete:
                // Runs at once on the UI thread with the page the listener last reported.
                new SnapshotUpdateRunnable(this, currentPage).run();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static List<Snapshot2> getSnapshots(SnapshotActivity activity) {
        return activity.snapshots;
    }

    /** Reloads the snapshots after one was deleted or added; none left ends the screen. */
    public static void refreshGrid(SnapshotActivity activity) {
        activity.snapshots = activity.session.getSnapshots();
        if (activity.snapshots.isEmpty()) {
            activity.finish();
            return;
        }
        // Must follow the list reload, because getCount and the new pages read the replaced list.
        activity.pager.getAdapter().notifyDataSetChanged();
        // The pager may have moved during the rebuild, so the current page is read back from it.
        updateCurrentPage(activity, activity.pager.getCurrentItem());
    }

    public static void updateCurrentPage(SnapshotActivity activity, int position) {
        activity.currentPage = position;
    }

    final class SnapshotPagerAdapter extends FragmentStatePagerAdapter {
        SnapshotPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putInt(EXTRA_POSITION, position);
            SnapshotFragment fragment = new SnapshotFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Follows the activity's current list.
            return snapshots.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // pages are rebuilt after a deletion
            return POSITION_NONE;
        }
    }

    /** One snapshot's page: its bitmap is rendered in the background while a progress view shows. */
    public static final class SnapshotFragment extends Fragment {
        private Snapshot2 snapshot;
        private ZoomableImageView imageView;
        private View progressView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_snapshot, container, false);
            imageView = (ZoomableImageView) view.findViewById(R.id.snapshot_image);
            progressView = view.findViewById(R.id.snapshot_progress);
            // The index is applied to the list as it stands when this view is created.
            List<Snapshot2> snapshots = ((SnapshotActivity) getActivity()).snapshots;
            new SnapshotBitmapLoadTask(this, snapshots.get(getArguments().getInt(EXTRA_POSITION))).execute();
            return view;
        }

        public static ZoomableImageView getImageView(SnapshotFragment fragment) {
            return fragment.imageView;
        }

        public static View getProgressView(SnapshotFragment fragment) {
            return fragment.progressView;
        }

        public static void setSnapshot(SnapshotFragment fragment, Snapshot2 snapshot) {
            fragment.snapshot = snapshot;
        }
    }
}
