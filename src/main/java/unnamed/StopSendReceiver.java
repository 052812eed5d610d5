/*
 * Stops the firmware send service when its broadcast arrives by passing true to requestStop; it
 * does not read the intent's contents.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norletor.kapp.updater.wifidirect.FirmwareUpdateSendService;

public final class StopSendReceiver extends BroadcastReceiver {

    /*package*/final FirmwareUpdateSendService service;

    public StopSendReceiver(FirmwareUpdateSendService service) {

        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("UpdateSendService", "stopped by user");
        FirmwareUpdateSendService.requestStop(service, true);
    }
}
