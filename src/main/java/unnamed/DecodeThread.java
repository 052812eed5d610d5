package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.norletor.kapp.R;

import java.util.concurrent.CountDownLatch;

/** The thread that decodes preview frames (R.id.decode) and reports R.id.decode_succeeded or decode_failed; R.id.quit ends it. */
public final class DecodeThread extends Thread implements Handler.Callback {
    private final Handler resultHandler;
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private final QRCodeReader reader = new QRCodeReader();
    private Handler handler;

    public DecodeThread(Handler resultHandler) {
        super("DecodeThread");
        this.resultHandler = resultHandler;
    }

    public Handler getHandler() {
        try {
            handlerReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler(Looper.myLooper(), this);
        handlerReady.countDown();
        Looper.loop();
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what == R.id.decode) {
            String text = decode((byte[]) message.obj, message.arg1, message.arg2);
            Message.obtain(resultHandler, text != null ? R.id.decode_succeeded : R.id.decode_failed, text).sendToTarget();
        } else if (message.what == R.id.quit) {
            Looper.myLooper().quit();
        }
        return true;
    }

    // The text of the QR code in the luminance (Y) plane of an NV21 frame, or null
    private String decode(byte[] data, int width, int height) {
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
