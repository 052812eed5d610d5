package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

import com.fendevio.protocol.InkMessage;
import com.norletor.kapp.workspace.SimpleWorkspaceView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
* A queue of received ink messages.
*/
public class InkMessageQueue {
	/** The tag used for logging. */
	final static String TAG = InkMessageQueue.class.getSimpleName();
	/** Set through setReady; the message loop only proceeds while this is set. */
	boolean paused;
	/** Indicates whether the queue is stopped. */
	boolean stopped;
	/** Queue for received messages; not used by this class. */
	private BlockingQueue<Message2> queue;
	/** The WorkspaceHost used to write ink data to, and check for ended draws from. */
	WorkspaceHost session;
	/** The sink for writing ink data into the engine. */
	SelectionSource sink;
	/** The workspace listener passed at construction. */
	private SimpleWorkspaceView.WorkspaceEvents listener;
	/** Indicates when input should be batched rather than being sent one message at a time. */
	boolean batching;
	/**
	* When in batching mode, messages are added to a temporary list and dumped
	* when batching ends.
	*/
	List<Message2> batch;
	/** Used to lock resources. */
	Object lock;
	/** The thread used to serve the queue. */
	HandlerThread handlerThread;
	/** The Handler attached to the queue thread. */
	Handler handler;

	/**
	* Initializes a new instance of the class.
	*
	* Arguments:
	* session -- The active session the queue will retrieve messages from.
	* listener -- The workspace listener.
	*/
	public InkMessageQueue(WorkspaceHost session, SimpleWorkspaceView.WorkspaceEvents listener) {
		this.lock = new Object();
		this.queue = new LinkedBlockingQueue<Message2>();
		this.session = session;
		this.sink = this.session.getSelection();
		this.listener = listener;
		this.batching = false;
		this.batch = new ArrayList<Message2>(25);
	}

	/**
	* Runs on the queue thread: waits until there is work, drives the session
	* until it stops drawing and then posts itself again.
	*
	* Arguments:
	* queue -- The queue to serve.
	*/
	static void processMessages(InkMessageQueue queue) {
		Logger.debug(TAG, "processMessages");

		synchronized (queue.lock) {
			// Wait until the queue is stopped, or the flag is set while the
			// session is drawing.
			while (!queue.stopped && (!queue.paused || !queue.session.isDrawing())) {
				try {
					queue.lock.wait();
				}
				catch (InterruptedException e) {}
			}

			if (!queue.stopped) {
				Logger.verbose(TAG, "Finished waiting to process");

				// Keep going until the session stops drawing.
				while (queue.session.isDrawing()) {
					queue.session.endDraw();
				}

				// Wait again.
				queue.handler.post(new MessageLoopRestarter(queue));
			}
		}
	}

	/**
	* Starts the queue thread and its message loop.
	*/
	public final void start() {
		synchronized (this.lock) {
			if (!this.stopped) {
				this.handlerThread = new HandlerThread(TAG);
				this.handlerThread.start();
				this.handler = new Handler(this.handlerThread.getLooper());
				this.handler.post(new MessageLoopStarter(this));
			}
		}
	}

	/**
	* Adds a message to the end of the queue.
	*
	* Arguments:
	* message -- The message to add.
	*/
	public final void onMessage(Message2 message) {
		Logger.verbose(TAG, "addMessage: %s", message);

		synchronized (this.lock) {
			if (!this.stopped) {
				MessageType messageType = MessageType.fromId(message.getType());
				boolean pen = InkMessage.isDrawingType(messageType) || messageType == MessageType.VIEWPORT;

				if (!pen) {
					// Other messages flush the current batch.
					boolean batchWasWritten = this.flushBatch();

					// Wake the queue thread if the batch was written and the
					// flag is set.
					if (batchWasWritten && this.paused) {
						this.lock.notify();
					}
				}
				else if (this.batching) {
					// Queue the message until the batch is flushed.
					this.batch.add(message);
					boolean batchWasWritten;

					// Dump the current batch after it gets big enough and wake
					// the thread if needed.
					if (this.batch.size() > 25) {
						batchWasWritten = this.flushBatch();
					}
					else {
						batchWasWritten = false;
					}

					// Wake the queue thread if the batch was written and the
					// flag is set.
					if (batchWasWritten && this.paused) {
						this.lock.notify();
					}
				}
				else {
					// Write the message directly to the sink.
					SelectionSource singleSink = this.sink;
					singleSink.begin();
					singleSink.write(new ByteArrayInputStream(message.data, message.offset, message.length));
					singleSink.end();

					// Wake the queue thread if the flag is set.
					if (this.paused) {
						this.lock.notify();
					}
				}
			}
		}
	}

	/**
	* Sets the flag the message loop waits on, and wakes the loop when it is
	* set.
	*
	* Arguments:
	* paused -- The new value of the flag.
	*/
	public final void setReady(boolean paused) {
		Logger.debug(TAG, "pause");

		synchronized (this.lock) {
			if (!this.stopped) {
				this.paused = paused;
				
				// The queue thread may be waiting, so wake it now so it can
				// process the new state.
				if (this.paused) {
					this.lock.notify();
				}
			}
		}
	}

	/**
	* Specifies whether ink input should be batched rather than written to the
	* engine on each changed.
	*
	* Arguments:
	* doBatching -- '<b>true</b>' to enable batching.
	*/
	public final void setSyncing(boolean doBatching) {
		synchronized (this.lock) {
			if (doBatching != this.batching) {
				this.batching = doBatching;
				boolean batchWasWritten;

				// Dump the batch when it finishes.
				if (!this.batching) {
					batchWasWritten = this.flushBatch();
				}
				else {
					batchWasWritten = false;
				}

				// Wake the queue thread if the batch was written and the flag
				// is set.
				if (batchWasWritten && this.paused) {
					this.lock.notify();
				}
			}
		}
	}

	/**
	* Writes the current batch of messages to the sink.
	*
	* Return Value:
	*<dl>
	* <dt><b>true</b></dt><dd>The current batch was not empty and was dumped.</dd>
	* <dt><b>false</b></dt><dd>The current batch was empty and was not dumped.</dd>
	*</dl>
	*/
	boolean flushBatch() {
		if (this.batch.size() == 0) {
			return false;
		}
		else {
			// Add all messages to the drawing.
			SelectionSource singleSink = this.sink;
			singleSink.begin();

			for (Message2 message : this.batch) {
				singleSink.write(new ByteArrayInputStream(message.data, message.offset, message.length));
			}

			singleSink.end();
			this.batch.clear();
			return true;
		}
	}

	/**
	* Ends all drawing in the engine.
	*/
	public final void onDeviceInformation() {
		synchronized (this.lock) {
			this.session.cancelDraw();
		}
	}

	/**
	* Stops the queue and its thread.
	*/
	public final void stop() {
		synchronized (this.lock) {
			this.stopped = true;
			this.lock.notify();
		}
		if (this.handlerThread != null) {
			this.handlerThread.quitSafely();
		}
	}
}
