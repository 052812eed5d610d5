/*
 * Timer task that, on each run, increments the service's attempt counter and broadcasts the new
 * count as a progress value.
 */
package unnamed;

import android.content.Intent;

import com.norletor.kapp.updater.tools.DownloadUpdateService;

import java.util.TimerTask;

public final class DownloadProgressTask extends TimerTask {
	final DownloadUpdateService service;

	public DownloadProgressTask(DownloadUpdateService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		int attemptCount = DownloadUpdateService.incrementAttemptCount(this.service);
		Intent updateIntent = new Intent("wifi_init_broadcast_progress");
		// The extra uses the same key as the action, so receivers read the count under that name.
		updateIntent.putExtra("wifi_init_broadcast_progress", attemptCount);
		this.service.sendBroadcast(updateIntent);
	}
}
