/*
 * Handles the two actions of the firmware update panel for the activity held by
 * FirmwareUpdateCallback. Close opens FirmwareUpdateActivity, while tapping the panel requests a
 * restart and hides it, the same steps as the "USB" branch in FirmwareUpdateCallback.
 */
package unnamed;

import android.content.Intent;

import com.norletor.kapp.LiveBoardActivity;
import com.norletor.kapp.updater.FirmwareUpdateActivity;
import com.norletor.kapp.updater.view.FirmwareUpdateNotificationView;

final class NotificationPanelListener implements FirmwareUpdateNotificationView.NotificationListener {
	final FirmwareUpdateCallback parent;
	final FirmwareUpdateNotificationView view;

	NotificationPanelListener(final FirmwareUpdateCallback parent, final FirmwareUpdateNotificationView view) {
		this.parent = parent;
		this.view = view;
	}

	@Override
	public final void onCloseClicked() {
		this.parent.activity.startActivity(new Intent(this.parent.activity, FirmwareUpdateActivity.class));
	}

	@Override
	public final void onViewClicked() {
		LiveBoardActivity.markRestartRequested(this.parent.activity, true);
		// 8 is View.GONE.
		this.view.setVisibility(8);
	}
}
