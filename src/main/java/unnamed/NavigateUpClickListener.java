/*
 * Click handler that asks the owning fragment's activity to navigate up; the fragment must be
 * attached, or getActivity returns null.
 */
package unnamed;

import android.view.View;

final class NavigateUpClickListener implements View.OnClickListener {
    final unnamed.SharingOptionsFragment owner;

    NavigateUpClickListener(unnamed.SharingOptionsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.getActivity().onNavigateUp();
    }
}
