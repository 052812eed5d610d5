package unnamed;

import android.view.View;
import android.widget.Toast;

import com.norletor.kapp.R;
import com.norletor.kapp.liveboard.BottomBarLayout;

/**
 * Display a message if user tries to click share button while workspace sharing is disabled.
 */
public final class ShareDisabledClickListener implements View.OnClickListener {

    final BottomBarLayout layout;

    public ShareDisabledClickListener(final BottomBarLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(final View v) {
        Toast.makeText(
                layout.getContext(),
                layout.getResources().getString(R.string.share_disabled_by_admin),
                Toast.LENGTH_SHORT).show();
    }

}
