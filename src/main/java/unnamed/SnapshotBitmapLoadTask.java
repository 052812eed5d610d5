/*
 * Renders a snapshot to a bitmap on a background thread: the snapshot's messages are fed through a
 * MessageInterpreter into a PageBitmap. On the UI thread the finished bitmap is shown in the
 * fragment's zoomable image view. Elapsed times are logged at each stage.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.Display;
import android.view.View;

import com.norletor.kapp.SnapshotActivity;

import java.util.Collections;

public final class SnapshotBitmapLoadTask extends AsyncTask {
    final SnapshotActivity.SnapshotFragment fragment;
    final Snapshot2 snapshot;

    public SnapshotBitmapLoadTask(SnapshotActivity.SnapshotFragment fragment, Snapshot2 snapshot) {
        this.fragment = fragment;
        this.snapshot = snapshot;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        SnapshotActivity.SnapshotFragment.setSnapshot(fragment, snapshot);
        long t0 = SystemClock.elapsedRealtime();
        Logger.d("SnapshotActivity", "Loading snapshot bitmap.");
        MessageSource messageSource = this.snapshot.openMessages();

        MessageInterpreter interpreter = new MessageInterpreter();
        Point point = new Point();
        // With no attached activity the display size stays 0 by 0, which gives a page size of 0.
        if (fragment.getActivity() != null) {
            Display display = fragment.getActivity().getWindowManager().getDefaultDisplay();
            display.getSize(point);
        }
        // The page size is 1.5 times the longer screen side; for example, 1.5 × 1920 = 2880 on a
        // 1080 by 1920 display.
        PageBitmap canvas = new PageBitmap(Math.round(Math.max(point.x, point.y) * 1.5F));

        interpreter.setCallback(canvas);
        Logger.d("SnapshotActivity",
                "Passing to interpreter: %d ms", SystemClock.elapsedRealtime() - t0);
        interpreter.consume(Collections.singletonList(messageSource));

        Bitmap result = canvas.getBitmap();
        Logger.d("SnapshotActivity",
                "Loaded snapshot bitmap: %d ms", SystemClock.elapsedRealtime() - t0);
        return result;
    }

    @Override
    protected final void onPostExecute(Object bitmap) {
        // A null result leaves the image untouched and not zoomable, but the progress view is
        // hidden in every case.
        if (bitmap != null) {
            SnapshotActivity.SnapshotFragment.getImageView(fragment).setImageBitmap((Bitmap) bitmap);
            SnapshotActivity.SnapshotFragment.getImageView(fragment).setZoomable(true);
        }
        SnapshotActivity.SnapshotFragment.getProgressView(fragment).setVisibility(View.GONE);
    }
}
