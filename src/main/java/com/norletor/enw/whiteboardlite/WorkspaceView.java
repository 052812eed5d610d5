package com.norletor.enw.whiteboardlite;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import unnamed.Backend;
import unnamed.Canvas2;
import unnamed.ColorSettings;
import unnamed.DrawListener;
import unnamed.DrawRefreshTask;
import unnamed.ItemAddTask;
import unnamed.PointAddTask;
import unnamed.PointScrollTask;
import unnamed.PointScroller;
import unnamed.RectTask;
import unnamed.ScaleTask;
import unnamed.StrokeWidth;
import unnamed.TapListenerTask;
import unnamed.ToolCallback;
import unnamed.ToolListener;
import unnamed.TouchEventSource;
import unnamed.TouchSample;
import unnamed.TripleTask;
import unnamed.ViewportController;
import unnamed.WorkspaceBooleanRunnable;
import unnamed.WorkspaceControl;
import unnamed.WorkspaceHeightCallable;
import unnamed.WorkspaceListenerRunnable;
import unnamed.WorkspaceNotifyRunnable;
import unnamed.WorkspaceOwnerCallable;
import unnamed.WorkspacePointScaleCallable;
import unnamed.WorkspacePointScaleRunnable;
import unnamed.WorkspaceResultCallable;
import unnamed.WorkspaceStateCallable;
import unnamed.WorkspaceViewportListenerRunnable;
import unnamed.WorkspaceVoidCallable2;

/**
 * The view that hosts a workspace of the whiteboard engine: it passes its touches to the engine and runs the
 * other engine calls on its own render thread.
 */
public class WorkspaceView extends View implements IDrawCanvasListener {

	/** Events of the workspace. */
	public interface Listener {
		/**
		 * Called on the render thread once, after the first size has been passed to the engine.
		 */
		void OnWorkspaceReady();

		/**
		 * Called on the render thread for each later size, before the refresh that draws a frame
		 * at the new size.
		 */
		void OnWorkspaceResized();

		/**
		 * Called at most once per resize, because the flag is cleared before this runs.
		 */
		void OnWorkspaceDrewFirstFrameAfterResize();
	}

	/**
	 * Null until initialize; onTouchEvent ignores touches until then.
	 */
	public Canvas2 _workspace;
	private Listener listener;
	private Handler renderHandler;
	/**
	 * Set when the render looper has been told to quit, so the next attach starts a fresh thread.
	 */
	private boolean renderQuit;
	private final Control control = new Control(this);
	private final ViewportCommands navigator = new ViewportCommands(this);
	private Callbacks toolChanger;
	private final TouchEventSource touches = new TouchEventSource();
	private boolean ready;
	private boolean resized;

	public WorkspaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The thread starts here, not on attach; a first attach finds renderQuit false and keeps
		// this thread.
		startRenderThread();
	}

	/**
	 * Replaces renderHandler; commands read the field on every post, so they follow the new
	 * thread.
	 */
	private void startRenderThread() {
		HandlerThread thread = new HandlerThread("WorkspaceView");
		thread.start();
		renderHandler = new Handler(thread.getLooper());
	}

	/**
	 * Call this and setListener before the first size change, because the size task dereferences
	 * both.
	 */
	public final void initialize(Backend backend) {
		_workspace = backend.getWorkspace();
		toolChanger = new Callbacks(this, new ToolChangerBridge(((WorkspaceLiteBridge) _workspace).nativeHandle));
		_workspace.addDrawListener(this);
	}

	public final void setListener(Listener listener) {
		this.listener = listener;
	}

	public final ToolListener getToolChanger() {
		return toolChanger;
	}

	public final WorkspaceControl getWorkspace() {
		return control;
	}

	public final PointScroller getWorkspaceNavigator() {
		return navigator;
	}

	@Override
	protected void onSizeChanged(final int width, final int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// Posted so the view rect is ordered with the other engine calls on the render thread.
		renderHandler.post(new Runnable() {
			@Override
			public void run() {
				_workspace.setViewRect(0, 0, width, height);
				// The first size only makes the workspace ready; later sizes mark the next frame
				// for OnWorkspaceDrewFirstFrameAfterResize.
				if (!ready) {
					ready = true;
					listener.OnWorkspaceReady();
				} else {
					resized = true;
					listener.OnWorkspaceResized();
					_workspace.refresh();
				}
			}
		});
	}

	@Override
	public void onDrawCanvas() {
		if (resized) {
			resized = false;
			listener.OnWorkspaceDrewFirstFrameAfterResize();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the gesture unconsumed, so its later events are not delivered
		// here.
		if (!isEnabled() || _workspace == null) {
			return false;
		}
		// The shared source wraps only the current event, and fromEvent reads it immediately.
		touches.event = event;
		TouchSample sample = TouchSample.fromEvent(touches, false, 0, 0);
		DrawListener drawer = _workspace.getDrawer();
		// Each event's samples are bracketed by exactly one start and one end call.
		drawer.onTouchStart();
		for (int i = 0; i < sample.xs.length; i++) {
			drawer.onTouchMove(sample.pointerIds[i], sample.actions[i], sample.toolTypes[i],
					sample.xs[i], sample.ys[i], sample.timestamps[i], sample.pressures[i]);
		}
		drawer.onTouchEnd();
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (renderQuit) {
			renderQuit = false;
			startRenderThread();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// quitSafely runs the messages already due and drops later ones; anything posted after
		// this is not run.
		renderHandler.getLooper().quitSafely();
		renderQuit = true;
	}

	/** Runs engine calls on the render thread. */
	public static class WorkspaceCommands {
		public final WorkspaceView view;

		WorkspaceCommands(WorkspaceView view) {
			this.view = view;
		}

		/**
		 * Tasks run on the render thread in the order they are posted.
		 */
		final void post(Runnable task) {
			view.renderHandler.post(task);
		}

		@SuppressWarnings({"rawtypes", "unchecked"})
		final Future submit(Callable task) {
			FutureTask future = new FutureTask(task);
			view.renderHandler.post(future);
			return future;
		}
	}

	/** The workspace control: every call is run by the engine on the render thread. */
	@SuppressWarnings("unchecked")
	public static final class Control extends WorkspaceCommands implements WorkspaceControl {
		public final WorkspaceView this$0;
		/**
		 * The last rectangle passed to fitRect, replayed by resetZoom; null until then.
		 */
		private RectF fitted;

		Control(WorkspaceView view) {
			super(view);
			this$0 = view;
		}

		@Override
		public ViewportController getCanvas() {
			return this$0._workspace.getSelectionTool();
		}

		@Override
		public void panBy(float dx, float dy) {
			post(new PointScrollTask(this, dx, dy));
		}

		@Override
		public void zoomBy(float factor, int mode) {
			post(new ScaleTask(this, factor, mode));
		}

		@Override
		public void scrollTo(int red, int green, int blue) {
			post(new TripleTask(this, red, green, blue));
		}

		@Override
		public void zoomAt(PointF point, float zoom) {
			post(new WorkspacePointScaleRunnable(this, point, zoom));
		}

		@Override
		public void fitRect(RectF rect) {
			// Recorded on the calling thread before the fit runs.
			fitted = rect;
			post(new RectTask(this, rect));
		}

		@Override
		public void addDoubleTapListener(IDoubleTapGestureListener listener) {
			post(new WorkspaceListenerRunnable(this, listener));
		}

		@Override
		public void addTapListener(ITapGestureListener listener) {
			post(new TapListenerTask(this, listener));
		}

		@Override
		public void addViewportListener(IViewportChangedEventListener listener) {
			post(new WorkspaceViewportListenerRunnable(this, listener));
		}

		@Override
		public void setInteractive(boolean interactive) {
			post(new WorkspaceBooleanRunnable(this, interactive));
		}

		@Override
		public Future<RectF> getViewport() {
			return submit(new WorkspaceOwnerCallable(this));
		}

		@Override
		public Future<RectF> getContentBounds() {
			return submit(new WorkspaceHeightCallable(this));
		}

		@Override
		public Future<Float> getScale() {
			return submit(new WorkspaceResultCallable(this));
		}

		@Override
		public void reset() {
			post(new WorkspaceNotifyRunnable(this));
		}

		@Override
		public Future<Boolean> isAnimating() {
			return submit(new WorkspaceStateCallable(this));
		}

		// The engine neither flings nor selects: these only wait for the calls before them.
		@Override
		public Future<Void> startFling() {
			return flush();
		}

		@Override
		public Future<Void> cancelFling() {
			return flush();
		}

		@Override
		public Future<Void> clearSelection() {
			return flush();
		}

		@Override
		public Future<Void> resetZoom() {
			// Without an earlier fitRect, this only waits for the pending calls.
			if (fitted != null) {
				fitRect(fitted);
			}
			return flush();
		}

		@Override
		public Future<Void> flush() {
			// Completes after every call posted before it, since the render thread runs them in
			// order.
			return submit(new WorkspaceVoidCallable2(this));
		}

		@Override
		public Future<Boolean> isZoomed() {
			return submit(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					RectF viewport = view._workspace.getViewport();
					RectF content = view._workspace.getContentBounds();
					// 1% tolerance: with content 1000 wide, a viewport 990 wide is not zoomed but
					// one 989 wide is.
					return viewport.width() < content.width() * 0.99f || viewport.height() < content.height() * 0.99f;
				}
			});
		}
	}

	/** Moves the viewport to a point of the canvas. */
	@SuppressWarnings("unchecked")
	public static final class ViewportCommands extends WorkspaceCommands implements PointScroller {
		ViewportCommands(WorkspaceView view) {
			super(view);
		}

		@Override
		public Future<Void> scrollToPoint(PointF point, float zoom) {
			return submit(new WorkspacePointScaleCallable(this, point, zoom));
		}
	}

	/** Changes the touch tool on the render thread. */
	public static final class Callbacks extends WorkspaceCommands implements ToolListener {
		public final ToolCallback listener;

		Callbacks(WorkspaceView view, ToolCallback listener) {
			super(view);
			this.listener = listener;
		}

		@Override
		public void selectDefaultTool() {
			post(new DrawRefreshTask(this));
		}

		@Override
		public void onColorChanged(ColorSettings color) {
			post(new ItemAddTask(this, color));
		}

		@Override
		public void onWidthChanged(StrokeWidth width) {
			post(new PointAddTask(this, width));
		}
	}
}
