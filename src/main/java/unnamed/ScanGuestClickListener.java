/*
 * Click handler that opens the QR scanner screen for a guest from the live board activity, logs
 * the action, then hides the layout's popups through the static LiveBoardLayout helper.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.norletor.kapp.LiveBoardActivity;
import com.norletor.kapp.liveboard.LiveBoardLayout;
import com.norletor.kapp.qrscanner.ScanActivity;

public final class ScanGuestClickListener implements View.OnClickListener {
    final LiveBoardLayout layout;
    final LiveBoardActivity activity;

    public ScanGuestClickListener(LiveBoardLayout layout, LiveBoardActivity activity) {
        this.layout = layout;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        LiveBoardActivity activity = this.activity;
        Logger.d("LiveBoardActivity", "showGuestQRScanner");
        Intent scan = new Intent(activity, ScanActivity.class);
        activity.startActivity(scan);
        // Popups are closed only after the scanner activity has been requested.
        LiveBoardLayout.hidePopups(layout);
    }
}
