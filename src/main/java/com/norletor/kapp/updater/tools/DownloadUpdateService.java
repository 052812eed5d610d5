/*
 * Runs as an IntentService that fetches a firmware update and hands it to the connected device
 * over either Wi-Fi Direct or Bluetooth. onHandleIntent reads the extras and calls downloadUpdate,
 * which downloads the file when a network is connected and then, if device information is known,
 * chooses the transfer path. The Wi-Fi Direct path starts a progress poll, peer discovery and a
 * 45-second fallback timer. The static helpers let listener and task objects connect to a peer,
 * cancel timers and start the send service once a group forms. Download progress and failure are
 * reported through broadcasts from the FirmwareDownloader callbacks.
 */
package com.norletor.kapp.updater.tools;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.fendevio.protocol.DeviceInformation;
import com.norletor.kapp.App;
import com.norletor.kapp.R;
import com.norletor.kapp.updater.wifidirect.FirmwareUpdateSendService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;

import unnamed.BluetoothUpdateTask;
import unnamed.DiscoveryActionListener;
import unnamed.DiscoveryCompleteListener;
import unnamed.DiscoveryStopTask;
import unnamed.DownloadProgressTask;
import unnamed.FirmwareDownloader;
import unnamed.Logger;
import unnamed.ServiceDeviceSelectionListener;
import unnamed.SessionPresenter;
import unnamed.UpdateFiles;
import unnamed.WifiDirectManager;
import android.support.v4.content.LocalBroadcastManager;

// ------------------------------------------------------------------------------------------------
public class DownloadUpdateService extends IntentService implements FirmwareDownloader.DownloadListener {
	
	
	// --------------------------------------------------------------------------------------------
	// Members
	

	private static final String TAG = DownloadUpdateService.class.getSimpleName();
	/**
	 * Runs BluetoothUpdateTask 45 seconds after Wi-Fi Direct discovery starts unless it is
	 * cancelled first.
	 */
	private Timer discoveryTimer = null;
	/**
	 * Set by connectToDevice; runs DiscoveryStopTask 45 seconds after a connect attempt.
	 */
	private Timer connectTimer = null;
	/**
	 * Runs DownloadProgressTask every 900 ms once a Wi-Fi Direct transfer begins.
	 */
	private Timer pollTimer = null;
	/**
	 * A boxed Boolean that onHandleIntent sets on the download path before downloadUpdate unboxes
	 * it; the already-downloaded path never reaches that check.
	 */
	private Boolean wifiDirectEnabled;
	/**
	 * Reset to 0 when the Wi-Fi Direct path starts and raised through incrementAttemptCount.
	 */
	private int attemptCount = 0;
	private boolean autoDownload = false;
	
	
	// --------------------------------------------------------------------------------------------
	// Constructor
	
	
	public DownloadUpdateService() {
		// IntentService uses this name for its worker thread.
		super(DownloadUpdateService.class.getSimpleName());
	}

	// --------------------------------------------------------------------------------------------
	// Methods

	public static String getTag() {
		return TAG;
	}

	public static Timer getDiscoveryTimer(DownloadUpdateService instance) {
		return instance.discoveryTimer;
	}

	public static void connectToDevice(DownloadUpdateService instance, 
			WifiDirectManager wifiDirectManager) {
		// If no target peer is found, no connect request is made, but the stop timer below is
		// still scheduled.
		WifiP2pDevice targetDevice = wifiDirectManager.findDevice();
		
		if (targetDevice == null) {
			Logger.warn(WifiDirectManager.TAG, "Target device is null!");	
		}
		else {
			WifiP2pConfig config = new WifiP2pConfig();
			config.deviceAddress = targetDevice.deviceAddress;
			// Uses push-button WPS setup.
			config.wps.setup = WpsInfo.PBC;
			// Lowest group owner intent, so the target device becomes the group owner.
			config.groupOwnerIntent = 0;

			Logger.debug(WifiDirectManager.TAG, "device.deviceAddress: %s", 
					targetDevice.deviceAddress);
			wifiDirectManager.manager.connect(wifiDirectManager.channel, config, 
					new DiscoveryActionListener(wifiDirectManager));
			boolean isDiscoveryRunning = wifiDirectManager.discoveryStarted;
		}
		// Scheduled 45 seconds out whether or not a connect request was issued.
		instance.connectTimer = new Timer();
		instance.connectTimer.schedule(new DiscoveryStopTask(
				instance, wifiDirectManager), 
				45000L);
	}

	public static Timer getConnectTimer(DownloadUpdateService instance) {
		return instance.connectTimer;
	}

	public static Timer getPollTimer(DownloadUpdateService instance) {
		return instance.pollTimer;
	}

	public static int incrementAttemptCount(DownloadUpdateService instance) {
		return ++instance.attemptCount;
	}

	
	public static void cancelTimer(DownloadUpdateService instance, Timer timer) {
		// A null timer is ignored, so callers can pass fields that were never started; purge then
		// drops the cancelled tasks from the timer's queue.
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
	}
	
	public static void onPeerConnected(DownloadUpdateService instance, WifiDirectManager wifiDirectManager) {
		boolean hasInitialState = wifiDirectManager.state == 0;
		WifiP2pInfo groupInfo = WifiDirectManager.groupInfo;
		// Sending over Wi-Fi Direct requires the manager's state to equal 0 and a group with a
		// known owner address; otherwise the update falls back to Bluetooth.
		boolean isConnected = (groupInfo != null 
				&& groupInfo.groupOwnerAddress != null
				&& hasInitialState);
		Logger.warn(TAG, "connected: %s", isConnected);

		App.getInstance().updateState.setState(3);
		// The ordered broadcast announcing that Wi-Fi initialisation finished goes out on both
		// paths.
		App.getInstance().sendOrderedBroadcast(new Intent("wifi_init_broadcast_complete"), null);

		/*
		 * Send firmware update to connected kapp
		 */
		if (hasInitialState && isConnected) {
			Logger.info(TAG, "sending firmware to: %s", groupInfo);

			// The ready flag means only the first call starts the send service; later calls do
			// nothing while ready stays true.
			if (!App.getInstance().getWifiDirectManager().ready) {
				App.getInstance().getWifiDirectManager().ready = true;
				Intent sendIntent = new Intent(App.getInstance(), 
						FirmwareUpdateSendService.class); 
				// The send service gets the downloaded file path, the group owner's address as
				// host and the update port.
				sendIntent.putExtra("file_url", 
						UpdateFiles.fetchDownloadedUpdatePath()); 
				sendIntent.putExtra(
						"host", 
						groupInfo.groupOwnerAddress.getHostAddress()); 
				sendIntent.putExtra(
						"port", 
						UpdateFiles.getUpdatePort()); 
				instance.startService(sendIntent); 
				App.getInstance().getWifiDirectManager().unregister(
						App.getInstance().getApplicationContext());
			}
		/*
		 * Fall back to Bluetooth
		 */
		} else {
			// Bluetooth fallback: the app prepares the transfer and the presenter starts the
			// update with false and the downloaded path.
			App.getInstance().prepareFirmwareTransfer();
			SessionPresenter.getInstance().startFirmwareUpdate2(false, 
					UpdateFiles.fetchDownloadedUpdatePath());
		}
	}

	
	// --------------------------------------------------------------------------------------------
	// Methods
	@SuppressWarnings("deprecation")
	/**
	 * <p>Downloads the firmware update file if needed and starts sending it to the device.</p>
	 * 
 	 * @param fileUrl
	 * @param destinationPath
	 * @param bluetooth
	 */
	private void downloadUpdate(URL fileUrl, String destinationPath, boolean bluetooth) {
		try {
			Logger.debug(TAG, "Beginning.");

			// The already-downloaded case skips the network checks and sends the given path
			// straight over Bluetooth.
			if(bluetooth) {
				Logger.warn(TAG, "sending via bluetooth");
				App.getInstance().updateState.setState(3);
				App.getInstance().sendOrderedBroadcast(new Intent("wifi_init_broadcast_complete"), null);
				App.getInstance().prepareFirmwareTransfer();
				SessionPresenter.getInstance().startFirmwareUpdate2( false, 
						destinationPath);
			} else {
				if(!bluetooth) {
					//attempt download
					Logger.debug(TAG, "Acquiring connectivity manager.");
					ConnectivityManager connectionMgr = (ConnectivityManager) 
							getSystemService(Context.CONNECTIVITY_SERVICE);

					// The method returns early when there is no connectivity manager or no
					// connected network, so nothing is downloaded or sent.
					if (connectionMgr == null) {
						Logger.warn(TAG, "Exiting. Could not acquire Connectivity Manager.");
						return;
					}

					NetworkInfo networkInfo = connectionMgr.getActiveNetworkInfo();

					if (networkInfo != null && networkInfo.isConnected() ) {

						FirmwareDownloader download = new FirmwareDownloader();
						download.listener = this;
						// From here on, bluetooth holds the download result, and only a true
						// result lets the send steps below run.
						bluetooth = download.download(fileUrl, 
								destinationPath);

						Logger.info(TAG, "successfullyDownloadedUpdates: %s", bluetooth);
					} else {
						Logger.debug(TAG, "Exiting. Network access is not available.");
						return;
					}

				}

				SessionPresenter.PresentationInfo presentInfo = 
						SessionPresenter.getInstance().buildPresentationInfo();
				DeviceInformation deviceInformation = presentInfo.boardInfo;

				// Without device information the service logs and stops, even after a successful
				// download.
				if (deviceInformation == null) {
					Logger.debug(TAG, "Exiting. Device Information is not available.");
				} else {
					if (bluetooth) {
						Logger.debug(TAG, "valid update is available.");

						// signal user that the download was successful
						sendBroadcast(
								new Intent(
										"update_service_download_complete"));

						App.getInstance().updateState.setState(7);

						Logger.debug(TAG, "initiate FW upload");

						final WifiDirectManager wifiDirectManager = App.getInstance().getWifiDirectManager();

						// Dual mode is taken to mean the board is not analog.
						boolean isDualModeSupported = !deviceInformation.getAnalog();

						/*
						 * Use Wi-Fi Direct when it is enabled and the device is not analog,
						 * otherwise fall back to Bluetooth.
						 */ 
						if (wifiDirectEnabled && isDualModeSupported) {
							attemptCount = 0;
							pollTimer = new Timer();
							// The poll runs at once and then every 900 ms.
							pollTimer.scheduleAtFixedRate(new DownloadProgressTask(this), 
									0L, 
									900L);

							// The presenter gets true for a Wi-Fi Direct transfer here and false
							// on every Bluetooth path.
							SessionPresenter.getInstance().startFirmwareUpdate2(true, 
									UpdateFiles.fetchDownloadedUpdatePath());

							Logger.warn(TAG, "starting discovery");
							// Both listeners are set before discoverPeers so that discovery
							// results reach this service.
							wifiDirectManager.deviceSelectionListener = 
									new ServiceDeviceSelectionListener(this);
							wifiDirectManager.peersListener = 
									new DiscoveryCompleteListener(this, wifiDirectManager);
							wifiDirectManager.discoverPeers((WifiP2pManager.ActionListener) null); 
							discoveryTimer = new Timer();
							// BluetoothUpdateTask runs after 45 seconds unless discoveryTimer is
							// cancelled first, which getDiscoveryTimer and cancelTimer allow from
							// other objects.
							discoveryTimer.schedule(new BluetoothUpdateTask(this), 45000L);
						} else {
							Logger.warn(TAG, "sending via bluetooth");
							App.getInstance().updateState.setState(3);
							App.getInstance().sendOrderedBroadcast(new Intent("wifi_init_broadcast_complete"), null);
							App.getInstance().prepareFirmwareTransfer();
							SessionPresenter.getInstance().startFirmwareUpdate2(false, 
									UpdateFiles.fetchDownloadedUpdatePath());
						}
					} 
					if (autoDownload) {
						App.getInstance().getSharedPreferences("", Activity.MODE_PRIVATE).
						edit().putBoolean( "pref_download_service_auto_download", true).commit();
					}
					Logger.debug(TAG, "Download update service complete.");
				}
			}
		} catch (Exception e) {
			// Any exception in the flow is logged and swallowed, so the IntentService finishes
			// normally.
			Logger.error(TAG, "An error occurred in DownloadUpdateService.", e);
		}
	}


	/**
	 * Downloads the firmware update named in the intent extras, or sends an
	 * already downloaded one, unless comms are busy.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// While the update state reports busy, the intent is dropped rather than deferred.
		if (App.getInstance().updateState.isBusy()) {
			return;
		}

		// getExtras is used without a null check, so callers must attach extras.
		Bundle b = intent.getExtras();

		// Obtain local path to save download update file at, if not null.
		String destinationPath = b.getString(
				"update_service_download_destination");

		if(b.getBoolean("update_service_download_already_downloaded", false)) {
			downloadUpdate(null, destinationPath, true);
		} else {

			// Obtain the provided file url, if not blank or null. This is required to proceed.
			String fileUrl = b.getString("extra_fw_update_file_url");
		
			// Read only on this path, before the download that depends on it.
			wifiDirectEnabled = b.getBoolean(
							getString(R.string.widi_referable_extra), 
							false);

			// An empty or missing URL ends the intent with no download and no failure broadcast.
			if (!TextUtils.isEmpty(fileUrl)) {
				URL urlOfAvailableUpdate = null;
				try {
					urlOfAvailableUpdate = new URL(fileUrl);
				} catch (MalformedURLException ex) {
					Logger.error(TAG, "Exiting. Invalid URL.", ex);
					ex.printStackTrace();
					return;
				}
				downloadUpdate(urlOfAvailableUpdate, destinationPath, false);
			}
		}
	}

	
	/**
	 * <p>Broadcasts an intent indicating the file download failed.</p>
	 */
	@Override
	public final void onDownloadFailed() {
		// signal user that the download failed
		App.getInstance().setUpdateState(1);
		// Failure goes out through LocalBroadcastManager, so only receivers in this process see
		// it, while progress uses a system-wide broadcast.
		LocalBroadcastManager.getInstance(DownloadUpdateService.this)
		.sendBroadcast(
				new Intent(
						"update_service_download_failed"));
	}

	
	@Override
	public final void onProgress(int progress) {
		// Every progress callback sends its own broadcast carrying the value.
		Intent intent = new Intent( "update_service_download_progress" );
		intent.putExtra("update_service_download_progress_value", Integer.valueOf(progress));
		sendBroadcast(intent);
	}
}
