/*
 * Routes the bottom bar's callbacks to a live-board layout and its hosting activity: sharing,
 * taking a timed snapshot, opening the snapshot gallery, and switching between a gallery view and
 * live mode. The gallery and live-mode handlers mirror each other, toggling no-content
 * suppression, the tether button and the theme.
 */
package unnamed;

import android.view.View;

import com.norletor.kapp.LiveBoardActivity;
import com.norletor.kapp.LiveBoardSnapshotsActivity;
import com.norletor.kapp.R;
import com.norletor.kapp.liveboard.BottomBarLayout;
import com.norletor.kapp.liveboard.LiveBoardLayout;
import com.norletor.kapp.util.TimedSnapshot;

public final class BottomBarCallbacks implements BottomBarLayout.Listener {
    final LiveBoardLayout layout;
    final SessionPresenter presenter;
    final LiveBoardActivity activity;

    public BottomBarCallbacks(LiveBoardLayout layout, SessionPresenter presenter, LiveBoardActivity activity) {
        this.layout = layout;
        this.presenter = presenter;
        this.activity = activity;
    }

    @Override
    public final void onWorkspaceShown() {
        LiveBoardLayout.onShareButtonClicked(layout);
    }

    @Override
    public final void onWorkspaceHidden() {
        AnalyticsEventLogger.trackSnapshotTaken(layout.getContext(), presenter, R.string.label_app);
        // The snapshot is stamped with the presenter's current session duration and queued on the
        // render session under the layout's current generation.
        TimedSnapshot snap = new TimedSnapshot(presenter.getSessionDuration());
        LiveBoardLayout.getRenderSession(layout).addMessage(snap, LiveBoardLayout.getGeneration(layout));
        // Cancelling before starting restarts the blink from its beginning when snapshots are
        // taken in quick succession.
        LiveBoardLayout.getBlinkAnimator(layout).cancel();
        LiveBoardLayout.getBlinkAnimator(layout).start();
    }

    @Override
    public final void onSnapshotRequested() {
        LiveBoardActivity activity = this.activity;
        // The path comes from the shared presenter singleton, not from the presenter field.
        String session = SessionPresenter.getInstance().hostSession.getPath();
        Logger.d("LiveBoardActivity", "showSnapshotGallery: %s", session);
        AnalyticsEventLogger.trackEvent(activity, R.string.action_snapshot_library_opened);
        // An IllegalArgumentException from the launch is caught and logged as a warning about a
        // null persisted session, so the tap does not crash.
        try {
            LiveBoardSnapshotsActivity.launch(activity, session);
        } catch (IllegalArgumentException e) {
            Logger.warn("LiveBoardActivity", "persistedSession must not be null");
        }
    }

    @Override
    public final void onGalleryRequested() {
        LiveBoardLayout.setNoContentSuppressed(layout, true);
        LiveBoardLayout.updateContentVisibilityStatic(layout);
        LiveBoardLayout.getTetherButton(layout).setVisibility(View.GONE);
        LiveBoardLayout.setBoardSyncPending(layout, false);
        // Leaving live mode also stops following the host's viewport and clears the pending sync
        // flag, while the tether button stays hidden.
        LiveBoardLayout.getWorkspaceView(layout).setFollowTheHostsViewport(false);
        LiveBoardLayout.applyLightGreyTheme(layout);
    }

    @Override
    public final void onLiveModeRequested() {
        LiveBoardLayout.setNoContentSuppressed(layout, false);
        LiveBoardLayout.updateContentVisibilityStatic(layout);
        // The tether button comes back only if tethering is shown and no board sync is pending;
        // following the host is not switched back on here.
        if (LiveBoardLayout.isTetherShown(layout) && !LiveBoardLayout.isBoardSyncPending(layout)) {
            LiveBoardLayout.getTetherButton(layout).setVisibility(View.VISIBLE);
        }
        LiveBoardLayout.applyDarkThemeStatic(layout);
    }
}
