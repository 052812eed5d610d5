/*
 * Receiver that sets the downloader's stopRequested flag when the stop broadcast arrives; the
 * download loop checks that flag before each read.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DownloadStopReceiver extends BroadcastReceiver {
	final FirmwareDownloader downloader;

	DownloadStopReceiver(FirmwareDownloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		Logger.warn(FirmwareDownloader.TAG, "stopped by user");
		this.downloader.stopRequested = true;
	}
}
