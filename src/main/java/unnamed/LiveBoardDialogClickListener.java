/*
 * Handles the button of the modal recommendation dialog shown by FirmwareUpdateCallback.
 */
package unnamed;

import android.content.DialogInterface;

final class LiveBoardDialogClickListener implements DialogInterface.OnClickListener {
	final FirmwareUpdateCallback parent;
	final FirmwareInfo.RecommendationMessage updateInfo;

	LiveBoardDialogClickListener(final FirmwareUpdateCallback parent, final FirmwareInfo.RecommendationMessage updateInfo) {
		this.parent = parent;
		this.updateInfo = updateInfo;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int n) {
		// The board is disconnected only when the recommendation asks for it and the presenter
		// reports an active board connection; otherwise the click just closes the dialog.
		if (this.updateInfo.disconnect && SessionPresenter.getInstance().buildPresentationInfo().hasBoardConnection) {
			SessionPresenter.getInstance().disconnectBoard();
		}
	}
}
