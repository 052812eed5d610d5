/*
 * Transfer listener that feeds FirmwareTransfer events back into its FirmwareUpdateManager.
 * Progress events turn the sent count into a percentage stored on the manager and set the app
 * update state to 8. onMetadataReady reports analytics if the state is 8 and then sets state 4.
 * It, onFailed, onComplete and onAborted all reset the manager, and each boolean callback returns
 * false.
 */
package unnamed;

import com.norletor.kapp.App;

/**
 * Listens to {@link FirmwareTransfer} events for a {@link FirmwareUpdateManager}.
 */
final class FirmwareUpdateEventListener implements FirmwareTransfer.TransferListener {
    final FirmwareUpdateManager manager;

    FirmwareUpdateEventListener(FirmwareUpdateManager owner) {
        this.manager = owner;
    }

    @Override
    public final void onStart() {
        Logger.debug("FirmwareUpdateManager", "FirmwareUpdater.EventListener.firmwareUpdater " +
                "firmwareUpdaterDidNotifyNewFirmwareAvailable");
    }

    @Override
    public final void onProgress(int sent) {
        // Skipped until the manager has stored a NewFirmwareData message, since offset and length
        // come from it.
        if(this.manager.newFirmware != null) {
            // The offset counts as already sent: offset 1000, length 3000 and sent 500 give
            // (500+1000)*100/(1000+3000) = 37 after integer division.
            this.manager.progress = (long)(sent + this.manager.newFirmware.getOffset()) * 100L / (long)(this.manager.newFirmware.getOffset() + this.manager.newFirmware.getLength());
            Logger.debug("FirmwareUpdateManager", "firmwareUpdaterDidMakeProgress: " + this.manager.progress);
            App.getInstance().updateState.setState(8);
        }
    }

    @Override
    public final boolean onMetadataAccepted() {
        Logger.debug("FirmwareUpdateManager", "FirmwareUpdater.EventListener.firmwareUpdater " +
                "DidReceiveNewFirmwareMetadataNotification");
        return false;
    }

    @Override
    public final void onMetadataReady() {
        Logger.debug("FirmwareUpdateManager", "FirmwareUpdater.EventListener.firmwareUpdater " +
                "firmwareUpdaterDidNotifyNewFirmwareComplete");
        // The completion is reported to analytics only when a progress event has first set state
        // 8.
        if(8 == App.getInstance().updateState.state) {
            this.manager.notifyProgress(true);
        }

        App.getInstance().setUpdateState(4);
        // Resetting closes the transfer and clears newFirmware, so any later progress events are
        // ignored.
        FirmwareUpdateManager.resetUpdate(this.manager);
    }

    @Override
    public final boolean onFailed() {
        Logger.debug("FirmwareUpdateManager", "FirmwareUpdater.EventListener.firmwareUpdater " +
                "firmwareUpdaterDidCompleteButHashFailed");
        FirmwareUpdateManager.resetUpdate(this.manager);
        return false;
    }

    @Override
    public final boolean onComplete() {
        Logger.debug("FirmwareUpdateManager", "FirmwareUpdater.EventListener.firmwareUpdaterDidCompleteDownload");
        FirmwareUpdateManager.resetUpdate(this.manager);
        return false;
    }

    @Override
    public final void onAborted() {
        Logger.debug("FirmwareUpdateManager", "FirmwareUpdater.EventListener.firmwareUpdater " +
                "firmwareUpdaterDidAbortTransfer");
        FirmwareUpdateManager.resetUpdate(this.manager);
    }
}
