/*
 * Dialog click handler that disconnects the current session and then launches the stored intent,
 * for any button since the index is ignored.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import com.norletor.kapp.LiveBoardActivity;

public final class LiveBoardLaunchDialogListener implements DialogInterface.OnClickListener {
	final LiveBoardActivity activity;
	final Intent intent;

	public LiveBoardLaunchDialogListener(final LiveBoardActivity liveBoardActivity, final Intent intent) {
		this.activity = liveBoardActivity;
		this.intent = intent;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int n) {
		SessionPresenter.getInstance().disconnect(true);
		this.activity.startActivity(this.intent);
	}
}
