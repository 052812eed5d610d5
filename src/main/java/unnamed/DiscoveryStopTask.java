/*
 * Timer task that stops polling and passes the peer manager to the service's connected path, the
 * same step TransferCompleteListener takes after a connection, but fired by a timer instead.
 */
package unnamed;

import com.norletor.kapp.updater.tools.DownloadUpdateService;

import java.util.TimerTask;

public final class DiscoveryStopTask extends TimerTask {
	final DownloadUpdateService service;
	final WifiDirectManager discovery;

	public DiscoveryStopTask(DownloadUpdateService service, WifiDirectManager peerManager) {
		this.service = service;
		this.discovery = peerManager;
	}

	@Override
	public final void run() {
		DownloadUpdateService.cancelTimer(this.service, DownloadUpdateService.getPollTimer(this.service));
		DownloadUpdateService.onPeerConnected(this.service, this.discovery);
	}
}
