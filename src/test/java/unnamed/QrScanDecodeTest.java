package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;

import com.norletor.kapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The decode thread's answers that the start screen's scans (MainActivityTest) do not reach: a frame without a code
 * fails, and a frame that comes unrequested is not decoded.
 */
@RunWith(RobolectricTestRunner.class)
public class QrScanDecodeTest {
    private final List<Message> results = new ArrayList<>();
    private final CameraManager cameraManager = new CameraManager(RuntimeEnvironment.getApplication());
    /**
     * Messages are copied because the original is recycled after dispatch. The callback returns
     * true, so the message counts as handled.
     */
    private final DecodeThread decodeThread = new DecodeThread(new Handler(Looper.getMainLooper(), m -> results.add(Message.obtain(m))));

    @Before
    public void openTheCameraAndStartDecoding() throws Exception {
        cameraManager.open(new SurfaceView(RuntimeEnvironment.getApplication()).getHolder());
        decodeThread.start();
        cameraManager.restartPreview();
    }

    @After
    public void stopDecodingAndCloseTheCamera() throws Exception {
        // The wait is bounded so that a decode thread that ignores quit cannot hang the test.
        Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
        decodeThread.join(2000);
        cameraManager.stopPreview();
        cameraManager.close();
    }

    @Test
    public void aFrameWithoutACodeFailsAndOnlyOneFrameIsDecodedPerRequest() throws Exception {
        // A frame without a code is reported as failed
        cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        // The frame goes to the callback the request above installed.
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
    }

    private Message awaitResult() throws InterruptedException {
        // This waits at most 500 × 10 ms = 5 s. The main looper is idled each time so the
        // handler's callback can run.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If nothing came, this throws IndexOutOfBoundsException.
        return results.remove(0);
    }
}
