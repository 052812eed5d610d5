package unnamed;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Test helper: camera preview frames (NV21, as Robolectric's camera delivers them) and the camera a CameraManager opened. */
public final class QrFrames {
    /**
     * The frame size all the helpers share; the decode tests build their frames at this size.
     */
    public static final int WIDTH = 640, HEIGHT = 480;

    /** A grey-blank frame with, when text is not null, a QR code of text in its middle. */
    public static byte[] frame(String text) throws Exception {
        // NV21 is a full-size luma plane followed by interleaved VU at half size in both axes:
        // 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) 200);
        // Chroma 128 means no colour, so the whole frame stays grey.
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            // A 240-pixel code sits at left 200 and top 120. Only the luma plane is written.
            int left = (WIDTH - code.getWidth()) / 2, top = (HEIGHT - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    frame[(top + y) * WIDTH + left + x] = (byte) (code.get(x, y) ? 20 : 235);
                }
            }
        }
        return frame;
    }

    public static Camera cameraOf(CameraManager cameraManager) throws Exception {
        // This reads the private field "camera" by name, so renaming it fails here at run time,
        // not at compile time.
        Field field = CameraManager.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(cameraManager);
    }
}
