/*
 * Provides the camera-preview lifecycle shared by the QR scanner screens, with subclasses
 * supplying only the layout. onCreate reads an optional continue-session path from the intent
 * extras and then inflates the subclass layout. Each onResume builds a new CameraManager and opens
 * the camera either at once, if the preview surface already exists, or later from surfaceCreated;
 * hasSurface is the flag these callbacks share. Opening the camera creates a DecodeHandler, and
 * onPause stops its decode thread, drops pending results and closes the camera.
 */
package com.norletor.kapp.qrscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.norletor.kapp.App;
import com.norletor.kapp.R;

import java.io.IOException;

import unnamed.CameraManager;
import unnamed.DecodeHandler;
import unnamed.FinishListener;
import unnamed.Logger;

public abstract class ScanBaseActivity extends Activity implements SurfaceHolder.Callback {

	private static final String TAG = ScanBaseActivity.class.getSimpleName();

	private CameraManager cameraManager;
	/**
	 * Null whenever the camera is not open; created at most once per open.
	 */
	public DecodeHandler handler;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; it decides whether onResume opens the
	 * camera itself or waits.
	 */
	private boolean hasSurface;

	/**
	 * Both null and empty mean no session to continue.
	 */
	protected String continueSessionPath = null;

	private void initCamera2(SurfaceHolder surfaceHolder) {
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}

		// Skips a second open when a surface callback arrives after the camera was already opened.
		if (cameraManager.isOpen()) {
			Logger.warn(TAG,
					"initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		try {
			cameraManager.open(surfaceHolder);
			// The handler is created only after a successful open, so an open failure leaves it
			// null.
			if (handler == null) {
				handler = new DecodeHandler(this, cameraManager);
			}
		} catch (IOException ioe) {
			Logger.error(TAG, "Failed to open camera driver", ioe);
			// Dismissing the error dialog with OK or by cancelling runs FinishListener.
			showCameraErrorDialog();
		} catch (RuntimeException e) {
			Logger.error(TAG, "Unexpected error initializing camera", e);
			showCameraErrorDialog();
		}
	}

	private void showCameraErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.camera_framework_bug));
		builder.setPositiveButton(android.R.string.ok,
				new FinishListener(this));
		builder.setOnCancelListener(new FinishListener(this));
		builder.show();
	}

	public abstract int getLayoutId();

	protected final boolean hasContinueSession() {
		return continueSessionPath != null && !continueSessionPath.isEmpty();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// With the empty default, a missing key gives "", which hasContinueSession treats like
			// no path.
			continueSessionPath = extras.getString(
					"com.norletor.intent.extra.LAUNCH_LBA_CONTINUE_SESSION_PATH", "");
			Logger.debug(
					TAG,
					"getLaunchParameters: found continue path="
							+ (continueSessionPath == null ? "NONE"
									: continueSessionPath));
		}

		// The layout is chosen only after the path is known, since getLayoutId may depend on
		// hasContinueSession.
		setContentView(getLayoutId());

		hasSurface = false;
	}

	@Override
	protected void onPause() {
		if (handler != null) {
			// Stop decoding and wait briefly for the decode thread to quit
			DecodeHandler decodeHandler = handler;
			decodeHandler.state = DecodeHandler.State.DONE;
			decodeHandler.cameraManager.stopPreview();
			Message.obtain(decodeHandler.decodeThread.getHandler(), R.id.quit).sendToTarget();
			try {
				// Waits at most 500 ms for the decode thread to end.
				decodeHandler.decodeThread.join(500L);
			} catch (InterruptedException e) {
				// Continue shutting down without waiting further
			}
			// Results queued before the thread quit are dropped so none are handled after pause.
			decodeHandler.removeMessages(R.id.decode_succeeded);
			decodeHandler.removeMessages(R.id.decode_failed);
			handler = null;
		}
		cameraManager.close();
		// If the surface never arrived, the callback added in onResume is removed so a later
		// surfaceCreated does not open the camera while paused.
		if (!hasSurface) {
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		Logger.debug(TAG, "onResume");
		super.onResume();

		App.getInstance().state.counter = 0;

		// A fresh manager each resume, because onPause closed the previous one.
		cameraManager = new CameraManager(getApplication());

		handler = null;

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The surface still exists, so surfaceCreated() won't be called;
			// init the camera here.
			initCamera2(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Any change in surface size or format restarts the preview.
		cameraManager.restartPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A null holder is only logged here; initCamera2 then throws IllegalStateException.
		if (holder == null) {
			Logger.warn(TAG,
					"*** WARNING *** surfaceCreated() gave us a null surface!");
		}
		// Repeated surfaceCreated calls do not reopen the camera.
		if (!hasSurface) {
			hasSurface = true;
			initCamera2(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume will therefore wait for surfaceCreated before opening the camera.
		hasSurface = false;
	}
}
