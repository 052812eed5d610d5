/*
 * Drives one firmware transfer at a time over the session layer. startUpdate replaces any running
 * FirmwareTransfer and sends its first message. onNewFirmwareReceived passes each incoming message
 * to the transfer and stores the reply as pendingMessage, and sendPendingMessages then sends that
 * reply plus up to bulkIndex further transfer messages. The public entry points lock on the
 * manager; the event listener reads newFirmware and writes progress, and resetUpdate clears the
 * transfer and the stored firmware.
 */
package unnamed;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.NewFirmwareData;
import com.fendevio.protocol.SessionLayer;
import com.fendevio.protocol.TransportLayer;
import com.norletor.kapp.App;

import java.io.IOException;

public final class FirmwareUpdateManager {
	/**
	 * While true, incoming messages whose delivery is not 3 are only logged and are not passed to
	 * the transfer.
	 */
	private boolean wifiDirectRequested = false;
	private FirmwareTransfer firmwareTransfer = null;
	private FirmwareTransfer.TransferListener transferListener = new FirmwareUpdateEventListener(this);
	private Message2 pendingMessage;
	NewFirmwareData newFirmware;
	/**
	 * Percentage written by the event listener; onNewFirmwareReceived checks it for 0 before
	 * cancelling.
	 */
	long progress;

	static void resetUpdate(FirmwareUpdateManager manager) {
		manager.cancelUpdater();
		manager.newFirmware = null;
	}

	/**
	 * Does nothing when there is no transfer, and wifiDirectRequested is cleared only together
	 * with the transfer.
	 */
	final void cancelUpdater() {
		if(this.firmwareTransfer != null) {
			this.firmwareTransfer.close();
			this.firmwareTransfer = null;
			this.wifiDirectRequested = false;
		}

	}

	public final synchronized void cancelUpload() {
		// FirmwareDownloader's stop receiver listens for this action, so a running file download
		// also stops.
		LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent("interupt_wifidirect_upload"));
		this.cancelUpdater();
	}

	public final synchronized void sendPendingMessages(SessionLayer sessionLayer, TransportLayer transportLayer, int bulkIndex) {
		int i;
		Message2 message;
		// The reply to the last received message is sent before any bulk messages.
		if(this.pendingMessage != null) {
			sessionLayer.sendMessage(this.pendingMessage, transportLayer);
			this.pendingMessage = null;
		}

		if(this.firmwareTransfer != null) {
			// Null results from nextMessage are skipped but still count, so bulkIndex 4 with two
			// nulls sends two messages.
			for(i = 0; i < bulkIndex; ++i) {
				message = this.firmwareTransfer.nextMessage();
				if(message != null) {
					sessionLayer.sendMessage(message, transportLayer);
				}
			}
		}

	}

	public final synchronized void startUpdate(SessionLayer sessionLayer, boolean wifiDirectRequested, String source) {
		// cancelUpdater also clears wifiDirectRequested, so the flag must be set after this call.
		this.cancelUpdater();
		this.wifiDirectRequested = wifiDirectRequested;
		try {
			Logger.debug("FirmwareUpdateManager", "Start update, file name: %s", source);
			this.firmwareTransfer = new FirmwareTransfer(true, source, this.transferListener);
			Message2 nextMessage = this.firmwareTransfer.nextMessage();
			Logger.debug("FirmwareUpdateManager", "startUpdate, sending message: %s", nextMessage);
			sessionLayer.sendMessage(nextMessage, sessionLayer.getTransportLayer());
		} catch (IOException e) {
			Logger.error("FirmwareUpdateManager", "Failed to create FirmwareUpdater", e);
			this.firmwareTransfer = null;
		}
	}

	public final synchronized void onNewFirmwareReceived(Message2 message) {
		Logger.debug("FirmwareUpdateManager", "processing onNewFirmwareReceived %s", message);

		// A delivery-3 message ends the transfer only while progress is still 0; once progress has
		// started it is ignored.
		if (3 == message.getDelivery()) {
			if (this.progress == 0L) {
				this.cancelUpdater();
			}
		} else if (this.wifiDirectRequested) {
			Logger.debug("FirmwareUpdateManager", "processing sessionLayerDidReceiveNewFirmware after wifi direct request");
		} else {
			if (this.firmwareTransfer != null) {
				// Only a NewFirmwareData message replaces newFirmware, which supplies the offset
				// and length for progress.
				if (message != null && message instanceof NewFirmwareData) {
					this.newFirmware = (NewFirmwareData) message;
				}
				this.pendingMessage = this.firmwareTransfer.handleMessage(message);
				notifyProgress(false);
			} else {
				Logger.warn("FirmwareUpdateManager", "unexpected state, FirmwareUpdater is not initialized in sessionLayerDidReceiveNewFirmware callback");
			}
		}
	}

	/**
	 * Reports only when a board is known and the stored firmware has delivery 1; the fourth
	 * argument is true when the firmware offset is 0.
	 */
	void notifyProgress(boolean completed) {
		SessionPresenter.PresentationInfo presentationInfo = SessionPresenter.getInstance().buildPresentationInfo();
		DeviceInformation chosenDevice = presentationInfo.boardInfo;
		if (null != chosenDevice && null != newFirmware && 1 == newFirmware.getDelivery()) {
			AnalyticsEventLogger.trackFirmwareUpdate(
					completed,
					wifiDirectRequested,
					chosenDevice, 0 == newFirmware.getOffset(),
					newFirmware.getVersion());
		}
	}
}
