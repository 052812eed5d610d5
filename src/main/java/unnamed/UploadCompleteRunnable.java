/*
 * Finishes a firmware send session. After a five second wait it sets the app's update state to 4
 * and sends an ordered broadcast with the action install_broadcast_complete. Only then does it
 * release the session.
 */
package unnamed;

import android.content.Intent;

import com.norletor.kapp.App;
import com.norletor.kapp.updater.wifidirect.FirmwareUpdateSendService;

public final class UploadCompleteRunnable implements Runnable {

    /*package*/final FirmwareUpdateSendService.SendSession sendTask;

    public UploadCompleteRunnable(FirmwareUpdateSendService.SendSession sendTask) {
        this.sendTask = sendTask;
    }

    @Override
    public void run() {
        Logger.debug("UpdateSendService",
                "waiting for 5 sec to be sure that file was transfered fully");
        try {
            // Blocks the calling thread for 5000 ms. If interrupted, it prints the stack trace and
            // still goes on to report completion.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Logger.debug("UpdateSendService", "notify upload complete");

        // 4 is the completed update state
        App.getInstance().setUpdateState(4);

        App.getInstance().sendOrderedBroadcast(new Intent("install_broadcast_complete"), null);
        Logger.debug("UpdateSendService", "closing sockets and streams");
        sendTask.release();
    }
}
