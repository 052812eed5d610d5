/*
 * Handles the answer to a firmware update lookup for the live board screen. On success it stores
 * the received FirmwareInfo in App and in the activity and hooks the notification panel to a
 * NotificationPanelListener. It then takes one of several paths: show a matching recommendation
 * (panel text or a modal dialog), fetch the first mandatory dependency, flag a restart for a "USB"
 * message, or start DownloadUpdateService. On error it hides the panel and logs the message.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.norletor.kapp.App;
import com.norletor.kapp.LiveBoardActivity;
import com.norletor.kapp.R;
import com.norletor.kapp.updater.tools.DownloadUpdateService;
import com.norletor.kapp.updater.view.FirmwareUpdateNotificationView;

import java.util.Iterator;
import java.util.Locale;

public final class FirmwareUpdateCallback implements ServiceRequest.ResultListener {
	final LiveBoardActivity activity;
	final boolean autoStart;
	final long requestId;

	public FirmwareUpdateCallback(final LiveBoardActivity activity, final boolean autoStart, final long requestId) {
		this.activity = activity;
		this.autoStart = autoStart;
		this.requestId = requestId;
	}

	@Override
	public final void onSuccess(final UpdateInfo updateInfo) {
		// The result is dropped when the activity is closing, an update is already in progress, or
		// nothing was returned; the casts below assume every UpdateInfo delivered here is a
		// FirmwareInfo.
		if (!this.activity.isFinishing() && !App.getInstance().updateState.isInProgress() && updateInfo != null) {
			((FirmwareInfo)updateInfo).useBinaryFormat = autoStart;
			App.setFirmwareInfo((FirmwareInfo)updateInfo);
			LiveBoardActivity.setPresenter(this.activity, (FirmwareInfo)updateInfo);
			final FirmwareUpdateNotificationView firmwareUpdateNotificationView = (FirmwareUpdateNotificationView)this.activity.findViewById(R.id.notificationPannel);
			firmwareUpdateNotificationView.setNotificationListener((FirmwareUpdateNotificationView.NotificationListener)new NotificationPanelListener(this, firmwareUpdateNotificationView));
			final FirmwareInfo.RecommendationMessage recommendation = ((FirmwareInfo)updateInfo).recommendation;
			// A recommendation is shown only if its model list holds the wildcard "*" or the
			// device's own model, e.g. models {"*"} matches any device; otherwise the update path
			// below runs instead.
			if (recommendation != null && (recommendation.models.contains("*") || recommendation.models.contains(recommendation.deviceModel))) {
				final Locale locale = this.activity.getResources().getConfiguration().locale;
				final String titleText = recommendation.title.forLocale(locale);
				// Non-modal recommendations go to the panel; modal ones use a dialog that can't be
				// cancelled, whose positive button (-1) is handled by
				// LiveBoardDialogClickListener.
				if (!recommendation.isModal()) {
					firmwareUpdateNotificationView.setVisibility(View.VISIBLE);
					firmwareUpdateNotificationView.setTextMessage(titleText);
				}
				else {
					final AlertDialog create = new AlertDialog.Builder(this.activity).create();
					create.setCancelable(false);
					create.setTitle(titleText);
					create.setMessage(recommendation.body.forLocale(locale));
					create.setButton(-1, (CharSequence)this.activity.getString(android.R.string.ok), (android.content.DialogInterface.OnClickListener)new LiveBoardDialogClickListener(this, recommendation));
					create.show();
				}
			}
			else {
				// Only the first mandatory dependency is downloaded, and the return skips the
				// update download below; optional entries are passed over, and with no mandatory
				// one the flow falls through.
				if (LiveBoardActivity.getPresenter(this.activity).dependencies.size() > 0) {
					final Iterator<UpdateDependency> iterator = LiveBoardActivity.getPresenter(this.activity).dependencies.iterator();
					while (iterator.hasNext()) {
						final UpdateDependency updateDependency = iterator.next();
						if (updateDependency.mandatory) {
							LiveBoardActivity.downloadFirmwareFrom(this.activity, updateDependency.version, this.requestId, this.autoStart, updateDependency.component);
							return;
						}
					}
				}
				// A "USB" message starts no download; it only requests a restart and hides the
				// panel.
				if ("USB".equals(LiveBoardActivity.getPresenter(this.activity).message)) {
					LiveBoardActivity.markRestartRequested(this.activity, true);
					firmwareUpdateNotificationView.setVisibility(View.GONE);
				}
				else {
					// The shared update state moves from 0 to 1 only when it is still 0; any other
					// value is left as it is.
					if (App.getInstance().updateState.state == 0) {
						App.getInstance().setUpdateState(1);
					}
					firmwareUpdateNotificationView.setVisibility(View.GONE);
					// The service intent carries the download destination, the WiDi preference and
					// the file URL; the analytics event is sent before the service starts.
					final Intent intent = new Intent(this.activity, DownloadUpdateService.class);
					intent.putExtra("update_service_download_destination", UpdateFiles.fetchDownloadedUpdatePath());
					intent.putExtra(this.activity.getString(R.string.widi_referable_extra), LiveBoardActivity.getPresenter(this.activity).wiDiPreferrable);
					intent.putExtra("extra_fw_update_file_url", LiveBoardActivity.getPresenter(this.activity).url);
					Analytics.sendUpdateEvent(App.getInstance(), R.string.category_update, R.string.action_update_started, LiveBoardActivity.getPresenter(this.activity).componentVersion);
					this.activity.startService(intent);
				}
			}
		}
	}

	@Override
	public final void onError(final String s) {
		this.activity.findViewById(R.id.notificationPannel).setVisibility(View.GONE);
		Logger.info("LiveBoardActivity", "onFailure: %s", s);
	}
}
