package unnamed;

import com.norletor.kapp.liveboard.BottomBarLayout;

/**
 * The bottom bar's listener until the screen sets its own: the buttons do nothing.
 */
public final class DefaultBottomBarListener implements BottomBarLayout.Listener {

    final BottomBarLayout layout;

    public DefaultBottomBarListener(final BottomBarLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onLiveModeRequested() {
    }

    @Override
    public final void onSnapshotRequested() {
    }

    @Override
    public final void onWorkspaceShown() {
    }

    @Override
    public final void onWorkspaceHidden() {
    }

    @Override
    public final void onGalleryRequested() {
    }
}
