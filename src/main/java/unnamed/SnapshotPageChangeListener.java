/*
 * Reports each newly selected pager page to the activity through updateCurrentPage; scroll events
 * keep the empty defaults of the simple listener base class.
 */
package unnamed;

import android.support.v4.view.ViewPager;

import com.norletor.kapp.SnapshotActivity;

public final class SnapshotPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    final SnapshotActivity activity;

    public SnapshotPageChangeListener(SnapshotActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageSelected(int position) {
        SnapshotActivity.updateCurrentPage(activity, position);
    }
}
