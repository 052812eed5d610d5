/*
 * Runs the QR scanner screen on top of ScanBaseActivity's camera handling, in one of two modes
 * chosen by whether a continue-session path was passed in. In continue mode it uses different
 * layouts and, on each resume, loads the session, takes its last snapshot and shows that thumbnail
 * with everything outside the first recorded viewport dimmed. findSnapshotViewport reads the
 * snapshot's messages to pair that viewport with the workspace bounds it is measured in, and
 * drawViewportOverlay scales it onto the thumbnail. Debuggable builds also get a quick-connect
 * menu item that reuses the last scanned QR data.
 */
package com.norletor.kapp.qrscanner;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.Viewport;
import com.fendevio.protocol.Workspace;
import com.norletor.kapp.LiveBoardActivity;
import com.norletor.kapp.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.Analytics;
import unnamed.AppContext;
import unnamed.AppUtils;
import unnamed.BackButtonListener;
import unnamed.Logger;
import unnamed.Message2;
import unnamed.MessageSource;
import unnamed.MessageType;
import unnamed.Session;
import unnamed.Snapshot2;

public class ScanActivity extends ScanBaseActivity {
	// Dims the parts of the snapshot that lie outside the recorded viewport
	private Bitmap drawViewportOverlay(Snapshot2 session) throws IOException {
		Bitmap snapshot = session.getThumbnail();

		// Unless both a viewport and workspace bounds are found, the thumbnail is returned
		// unchanged.
		Pair<Viewport, Rect> viewportAndWorkspace = findSnapshotViewport(session);
		if (viewportAndWorkspace != null 
				&& viewportAndWorkspace.first != null && viewportAndWorkspace.second != null) {
			Viewport viewport = viewportAndWorkspace.first;
			Rect workspace = viewportAndWorkspace.second;
			
			// Canvas can only draw into a mutable bitmap, so the thumbnail is copied into a
			// mutable ARGB_8888 one first.
			snapshot = snapshot.copy(Bitmap.Config.ARGB_8888, true);

			int snapshotWidth = snapshot.getWidth();
			int snapshotHeight = snapshot.getHeight();

			// Workspace units are mapped to thumbnail pixels: a 2000x1000 workspace on a 400x200
			// thumbnail gives scale 0.2, so a viewport left of 500 lands at pixel 100.
			float scaleX = (float) snapshotWidth / (float) workspace.width();
			float scaleY = (float) snapshotHeight / (float) workspace.height();

			Rect scaledViewport = new Rect(
					(int) (viewport.getLeft() * scaleX),
					(int) (viewport.getTop() * scaleY),
					(int) (viewport.getRight() * scaleX),
					(int) (viewport.getBottom() * scaleY));

			Canvas canvas = new Canvas(snapshot);

			Rect snapshotSize = new Rect(0, 0, snapshotWidth, snapshotHeight);

			// The regions of the thumbnail outside the viewport are the ones shaded; a null result
			// draws nothing.
			Rect[] outside = AppUtils.excludeRectangle(snapshotSize, scaledViewport);
			if (outside != null) {
				Paint paint = new Paint();
				// Alpha is set after the colour because setColor also sets alpha; 50 of 255 leaves
				// the outside visible but darker.
				paint.setColor(Color.parseColor("#333333"));
				paint.setAlpha(50);

				for (Rect r : outside) {
					canvas.drawRect(r, paint);
				}
			}
		}

		return snapshot;
	}

	// Returns the first viewport of the snapshot together with the workspace bounds known at that point
	private static Pair<Viewport, Rect> findSnapshotViewport(Snapshot2 activity) throws IOException {
		// Stays null until a WORKSPACE message with bounds or a DEVICE_INFORMATION message is
		// read; a later one replaces an earlier one.
		Rect workspace = null;

		// try-with-resources closes the message source on every return path.
		try (MessageSource messageSource = activity.openMessages()) {
			MessageType type;
			Message2 message;
			while ((message = messageSource.next()) != null) {
				type = MessageType.fromId(message.getType());
				switch (type) {
				case VIEWPORT:
					// The first VIEWPORT ends the scan; the paired workspace may still be null,
					// which the caller checks.
					return Pair.create((Viewport) message, workspace);

				case WORKSPACE:
					Workspace workspaceMessage = (Workspace) message;
					if (workspaceMessage.hasBounds()) {
						workspace = new Rect(workspaceMessage.getLeft(), workspaceMessage.getTop(), workspaceMessage.getRight(), workspaceMessage.getBottom());
					}
					break;

				case DEVICE_INFORMATION:
					DeviceInformation device = (DeviceInformation) message;
					// Device information gives a workspace from the origin to the device's
					// physical width and height.
					workspace = new Rect(0, 0, device.getPhysicalWidth(), device.getPhysicalHeight());
					break;

				default:
					// Any other message type ends the scan with no result, so only these three
					// types may come before the viewport.
					return null;
				}
			}
		}

		return null;
	}
	
    @Override
    public final int getLayoutId() {
        // hasContinueSession is usable here because ScanBaseActivity reads the path before calling
        // getLayoutId.
        return hasContinueSession() ? R.layout.activity_continue_qr_scanner : R.layout.activity_qr_code_scanner;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session path is already read by super.onCreate, so the action bar matches the chosen
        // layout.
        if (hasContinueSession()) {
            getActionBar().setCustomView(R.layout.actionbar_continue_qr_scanner);
        } else {
            getActionBar().setCustomView(R.layout.actionbar_qr_code_scanner);
        }
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        
        // The back button exists only after the custom view is installed above.
        View view = getActionBar().getCustomView();
        ImageButton backButton = (ImageButton) view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new BackButtonListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        String lastScannedQrData = AppUtils.getLastScannedQrData();
        // Outside debuggable builds, or with no saved QR data, the menu stays empty but true is
        // still returned.
        if (AppContext.isDebuggable()
                && !TextUtils.isEmpty(lastScannedQrData)) {
            getMenuInflater().inflate(R.menu.menu_qr_code_scanner, menu);

            // Keep only the quick connect item
            final List<Integer> toBeRemoved = new ArrayList<Integer>();
            for (int i = 0; i < menu.size(); i++) {
                final int id = menu.getItem(i).getItemId();
                if (R.id.qr_code_scanner_quick_connect != id) {
                    toBeRemoved.add(id);
                }
            }
            for (final Integer id : toBeRemoved) {
                menu.removeItem(id);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case R.id.qr_code_scanner_quick_connect: {
            String scannedData = AppUtils.getLastScannedQrData();
            if (!TextUtils.isEmpty(scannedData)) {
                // This screen's intent extras are forwarded, and the screen finishes whatever
                // navigateIfValid decides.
                LiveBoardActivity.navigateIfValid(this, scannedData,
                        getIntent().getExtras());
                finish();
            }
            return true;
        }
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (hasContinueSession()) {
            ImageView thumbnailView = (ImageView) super.findViewById(R.id.continue_scanner_thumbnail_view);
            List<Snapshot2> snapshots;
            
			try {
				// The session is reloaded from disk on every resume, so the thumbnail follows the
				// latest saved state.
				Session session = Session.load(new File(continueSessionPath));
				snapshots = session.getSnapshots();
				// Without a snapshot there is nothing to continue from, so the screen closes.
				if (snapshots.size() <= 0) {
					Logger.info("ScanActivity", "setThumbnail: snapshot not found - no snapshots!");
					finish();
					return;
				}
			}  catch (IOException e) {
				Logger.info("ScanActivity", "setThumbnail: unable to load session to continue");
				finish();
				return;
			}
			
			try {
				// The last snapshot in the list is the one shown.
				Bitmap snapshot = drawViewportOverlay(snapshots.get(snapshots.size() - 1));
            	thumbnailView.setImageBitmap(snapshot);
			}  catch (IOException  e) {
				// The thumbnail stays unset
			}
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackActivityStart(this, this);
    }

    @Override
    protected void onStop() {
        // Stop is tracked before super.onStop, mirroring start being tracked after super.onStart.
        Analytics.trackActivityStop(this, this);
        super.onStop();
    }
}
