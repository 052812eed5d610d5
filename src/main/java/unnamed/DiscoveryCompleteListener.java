/*
 * Peer-list callback that acts once the wireless manager can find the target device: it stops the
 * discovery timer, swaps the peer listener for a connection callback and asks the service to
 * connect.
 */
package unnamed;

import com.norletor.kapp.updater.tools.DownloadUpdateService;

public final class DiscoveryCompleteListener implements WifiDirectManager.PeersUpdatedListener {
	final DownloadUpdateService service;
	final WifiDirectManager discovery;

	public DiscoveryCompleteListener(DownloadUpdateService service, WifiDirectManager peerManager) {
		this.service = service;
		this.discovery = peerManager;
	}

	@Override
	public final void onPeersUpdated() {
		// Until findDevice returns a device, each peer update is ignored and discovery keeps
		// running.
		if(this.discovery.findDevice() != null) {
			DownloadUpdateService.cancelTimer(this.service, DownloadUpdateService.getDiscoveryTimer(this.service));
			// Clearing the peer listener keeps later peer updates from starting a second connect.
			this.discovery.peersListener = null;
			this.discovery.connectionCallback = new TransferCompleteListener(this);
			DownloadUpdateService.connectToDevice(this.service, this.discovery);
		}
	}
}
