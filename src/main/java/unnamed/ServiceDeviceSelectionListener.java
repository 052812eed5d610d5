/*
 * Device-selection listener that only keeps a reference to the download service and adds no
 * methods of its own.
 */
package unnamed;

import com.norletor.kapp.updater.tools.DownloadUpdateService;

public final class ServiceDeviceSelectionListener implements WifiDirectManager.DeviceSelectionListener {
	final DownloadUpdateService service;

	public ServiceDeviceSelectionListener(DownloadUpdateService service) {
		this.service = service;
	}
}
