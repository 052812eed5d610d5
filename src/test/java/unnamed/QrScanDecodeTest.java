package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;

import com.norletor.kapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QrScanDecodeTest {
    private final List<Message> results = new ArrayList<>();

    @Test
    public void previewFramesAreDecodedOnTheDecodeThread() throws Exception {
        CameraManager cameraManager = new CameraManager(RuntimeEnvironment.getApplication());
        cameraManager.open(new SurfaceView(RuntimeEnvironment.getApplication()).getHolder());
        DecodeThread decodeThread = new DecodeThread(new Handler(Looper.getMainLooper(), m -> results.add(Message.obtain(m))));
        decodeThread.start();
        cameraManager.restartPreview();

        // A frame without a code is reported as failed
        cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        shadowOf(QrFrames.cameraOf(cameraManager)).invokePreviewCallback(QrFrames.frame(null));
        Message failed = awaitResult();
        assertEquals(R.id.decode_failed, failed.what);
        assertNull(failed.obj);

        // Only one frame per request: a second frame is not decoded
        shadowOf(QrFrames.cameraOf(cameraManager)).invokePreviewCallback(QrFrames.frame("ignored"));

        cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        shadowOf(QrFrames.cameraOf(cameraManager)).invokePreviewCallback(QrFrames.frame("https://kappboard.com/board/12345678"));
        Message succeeded = awaitResult();
        assertEquals(R.id.decode_succeeded, succeeded.what);
        assertEquals("https://kappboard.com/board/12345678", succeeded.obj);

        Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
        decodeThread.join(2000);
        assertFalse(decodeThread.isAlive());
        assertEquals(0, results.size());
        cameraManager.stopPreview();
        cameraManager.close();
        assertFalse(cameraManager.isOpen());
    }

    private Message awaitResult() throws InterruptedException {
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results.remove(0);
    }
}
