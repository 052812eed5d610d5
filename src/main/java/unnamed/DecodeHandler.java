package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norletor.kapp.LiveBoardActivity;
import com.norletor.kapp.R;
import com.norletor.kapp.qrscanner.ScanActivity;
import com.norletor.kapp.qrscanner.ScanBaseActivity;

/** Drives the scan on the main thread: asks for preview frames and hands a decoded board link on to LiveBoardActivity. */
public final class DecodeHandler extends Handler {

    public enum State { PREVIEW, SUCCESS, DONE }

    private final ScanBaseActivity activity;
    public final CameraManager cameraManager;
    public final DecodeThread decodeThread;
    public State state;

    public DecodeHandler(ScanBaseActivity activity, CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        decodeThread = new DecodeThread(this);
        decodeThread.start();
        cameraManager.restartPreview();
        requestDecode();
    }

    private void requestDecode() {
        state = State.PREVIEW;
        cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.decode_succeeded) {
            state = State.SUCCESS;
            if (LiveBoardActivity.navigateIfValid(activity, (String) message.obj, activity.getIntent().getExtras())) {
                if (activity instanceof ScanActivity) {
                    activity.finish();
                }
            } else {
                requestDecode();
            }
        } else if (message.what == R.id.decode_failed) {
            requestDecode();
        }
    }
}
