package unnamed;

import android.app.Application;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/** Owns the camera of the QR scanner and hands single preview frames to the decode thread. */
public final class CameraManager implements Camera.PreviewCallback {
    private Camera camera;
    private Handler previewHandler;
    private int previewMessage;

    public CameraManager(Application application) {
    }

    public boolean isOpen() {
        return camera != null;
    }

    public void open(SurfaceHolder holder) throws IOException {
        // Opens the first back-facing camera, or returns null when the device has none.
        Camera theCamera = Camera.open();
        if (theCamera == null) {
            throw new IOException("No back-facing camera");
        }
        // Any failure releases the camera before rethrowing, and camera stays null so isOpen
        // reports false.
        try {
            Camera.Parameters parameters = theCamera.getParameters();
            // Continuous focus is set only where supported; otherwise the default focus mode is
            // kept.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                theCamera.setParameters(parameters);
            }
            theCamera.setPreviewDisplay(holder);
        } catch (IOException | RuntimeException e) {
            theCamera.release();
            throw e;
        }
        camera = theCamera;
    }

    public void close() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public void stopPreview() {
        if (camera != null) {
            // The callback is cleared first, and the handler below, so a frame arriving during the
            // stop is dropped.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
        }
        previewHandler = null;
    }

    public void restartPreview() {
        if (camera != null) {
            camera.stopPreview();
            camera.startPreview();
            // Re-armed only while a frame request is outstanding.
            if (previewHandler != null) {
                camera.setOneShotPreviewCallback(this);
            }
        }
    }

    /** The next preview frame goes to handler as message what (arg1 width, arg2 height, obj the NV21 bytes). */
    public void requestPreviewFrame(Handler handler, int what) {
        if (camera != null) {
            previewHandler = handler;
            previewMessage = what;
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera theCamera) {
        // Read once and cleared before sending, so each request yields at most one message.
        Handler handler = previewHandler;
        if (handler != null) {
            previewHandler = null;
            Camera.Size size = theCamera.getParameters().getPreviewSize();
            handler.obtainMessage(previewMessage, size.width, size.height, data).sendToTarget();
        }
    }
}
