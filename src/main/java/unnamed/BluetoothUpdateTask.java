/*
 * Timer task that ends the wait for a wireless peer and, as its log line says, starts the update
 * over Bluetooth instead, using the already downloaded update file.
 */
package unnamed;

import android.content.Intent;

import com.norletor.kapp.App;
import com.norletor.kapp.updater.tools.DownloadUpdateService;

import java.util.TimerTask;

public final class BluetoothUpdateTask extends TimerTask {
	final DownloadUpdateService service;

	public BluetoothUpdateTask(DownloadUpdateService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		Logger.warn(DownloadUpdateService.getTag(), "stopping discovery. start update via bluetooth");
		// The poll timer is cancelled first so that no further polling runs once the fallback has
		// begun.
		DownloadUpdateService.cancelTimer(this.service, DownloadUpdateService.getPollTimer(this.service));
		App.getInstance().updateState.setState(3);
		// The completion broadcast is sent ordered with no receiver permission, and then the app
		// is told directly that wireless setup has finished.
		App.getInstance().sendOrderedBroadcast(new Intent("wifi_init_broadcast_complete"), (String)null);
		App.getInstance().onWifiInitComplete();
		SessionPresenter.getInstance().startFirmwareUpdate2(false, UpdateFiles.fetchDownloadedUpdatePath());
	}
}
