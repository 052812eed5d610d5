/*
 * Connection callback installed once the target peer has been found. On connect it cancels the
 * connect and poll timers, then passes the peer manager to the service's connected path, the same
 * call DiscoveryStopTask makes.
 */
package unnamed;

import com.norletor.kapp.updater.tools.DownloadUpdateService;

final class TransferCompleteListener implements WifiDirectManager.ConnectionCallback {
	final DiscoveryCompleteListener parent;

	TransferCompleteListener(DiscoveryCompleteListener parent) {
		super();
		this.parent = parent;
	}

	@Override
	public final void onConnected() {
		DownloadUpdateService.cancelTimer(this.parent.service, DownloadUpdateService.getConnectTimer(this.parent.service));
		DownloadUpdateService.cancelTimer(this.parent.service, DownloadUpdateService.getPollTimer(this.parent.service));
		DownloadUpdateService.onPeerConnected(this.parent.service, this.parent.discovery);
	}
}
