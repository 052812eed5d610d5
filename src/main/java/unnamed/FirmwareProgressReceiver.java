package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.norletor.kapp.R;
import com.norletor.kapp.updater.view.FirmwareUpdateSeekBar;
import com.norletor.kapp.updater.view.PopupMessage;

import java.util.Arrays;

/**
 * Shows the firmware update's broadcasts on the live board: the download, Wi-Fi Direct and upload progress on the seek
 * bar (a tap on it cancels the update), the upload's end in the popup message (a tap hides it).
 */
public final class FirmwareProgressReceiver extends BroadcastReceiver implements View.OnClickListener {
    // the progress actions (with their value extras) come first, then the ends
    private static final String[] ACTIONS = {"update_service_download_progress", "wifi_init_broadcast_progress",
            "install_broadcast_progress", "install_broadcast_complete", "install_broadcast_upload_failed", "update_service_download_failed",
            "update_service_download_complete"};
    private static final String[] VALUES = {"update_service_download_progress_value", "wifi_init_broadcast_progress", "install_progress_value"};
    private static final int[] TEXTS = {R.string.firmware_update_downloading, R.string.firmware_update_connecting,
            R.string.firmware_update_sending, R.string.dcb_updating_dialog_text, R.string.retry_firmware_update, R.string.retry_firmware_update};

    final FirmwareUpdateSeekBar progressView;
    final PopupMessage messageView;
    boolean uploadStopped; // by a tap: the upload's last progress, sent before it stopped, is not shown again

    public FirmwareProgressReceiver(Activity activity) {
        progressView = (FirmwareUpdateSeekBar) activity.findViewById(R.id.firmware_update_progress);
        messageView = (PopupMessage) activity.findViewById(R.id.firmware_update_message);
        progressView.setOnClickListener(this);
        messageView.setOnClickListener(this);
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        context.registerReceiver(this, filter);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter); // the download's failure is sent locally
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int action = Arrays.asList(ACTIONS).indexOf(intent.getAction());
        if (action == 6) { // the download's end: a transfer over the board link that follows sends no progress
            progressView.setVisibility(View.GONE);
            return;
        }
        if (action == 2 && uploadStopped) {
            return;
        }
        uploadStopped = false;
        String text = context.getString(TEXTS[action]);
        if (action < VALUES.length) {
            int value = intent.getIntExtra(VALUES[action], 0);
            // the Wi-Fi Direct search counts its attempts, one each 0.9 s of the 45 s it lasts
            progressView.setProgress(action == 1 ? value * 2 : value);
            progressView.setProgressTitle(text);
            progressView.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.GONE);
            messageView.setMessage(text);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == progressView) {
            uploadStopped = true;
            SessionPresenter.getInstance().hostSession.boardConnection.firmwareUpdater.controller.cancelUpload();
        }
        view.setVisibility(View.GONE);
    }
}
