/*
 * Forwards clicks from an outer view to the click listener stored on a BadgedImageButton, so the
 * whole container reacts like the button.
 */
package unnamed;

import android.view.View;

import com.norletor.kapp.liveboard.BadgedImageButton;

/**
 * Pass click events from parent to button container's listener.
 */
public final class BadgeButtonClickForwarder implements View.OnClickListener {

    final BadgedImageButton button;

    public BadgeButtonClickForwarder(final BadgedImageButton button) {
        this.button = button;
    }

    @Override
    public final void onClick(final View v) {
        // When no listener is set, the click is dropped. The button itself, not the clicked view
        // v, is passed on as the source.
        if (BadgedImageButton.getClickListener(this.button) != null) {
            BadgedImageButton.getClickListener(this.button).onClick(this.button);
        }
    }

}
