package unnamed;

import com.norletor.kapp.workspace.SimpleWorkspaceView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

/**
 * Consumes InkMessage protocol messages from a PenTool and sends the data to the listener.
 */
public class InkInputReader {
	private static final String TAG = InkInputReader.class.getSimpleName();;
	
	/**
	 * Number of milliseconds to wait between checking for ink input.
	 */
	private int pollIntervalMs = 500;

	private WorkspaceHost connection;

	private SimpleWorkspaceView.WorkspaceEvents listener;

	/**
	 * Handle to the ink source.
	 * 
	 * This is where input comes from; specifically as marshalled data from the
	 * ink source.
	 */
	private PenTool source;

	private Backend settings;

	public InkInputReader(WorkspaceHost connection, Backend settings,
			SimpleWorkspaceView.WorkspaceEvents listener) {
		this.connection = connection;
		this.listener = listener;
		this.settings = settings;
		
		// Enable local input.
		this.connection.getEraser().setActive(true);
		this.source = this.connection.getPenTool();
	}

	/** Thread that reads from the ink input. */
	public ReaderThread reader;

	/**
	 * Asks the reader thread to stop after reading what is left.
	 */
	public final void stop() {
		if (this.reader != null) {
			// Holding the monitor is required for notify, and also makes stop() wait until a read
			// pass in progress ends.
			synchronized (this.reader) {
				this.reader.stopRequested = true;
				// Wakes the poll wait early, so the thread stops without waiting out the interval.
				this.reader.notify();
			}
		}
	}

	/**
	 * Polls the ink source for input until a stop is requested.
	 */
	public final class ReaderThread extends Thread {
		private boolean stopRequested;

		/** Set while the input left after a stop request is read. */
		private boolean draining;

		@Override
		public final void run() {
			// An interrupt ends the thread at once and skips the final read.
			try {
				while (!this.stopRequested) {
					// Wait between checks for more input.
					synchronized (this) {
						// Releases the monitor while waiting, so stop() can take it; returns after
						// the interval or on notify.
						this.wait(InkInputReader.this.pollIntervalMs);
						this.readAvailableInput();
					}
				}

				// Process anything that's left.
				this.draining = true;
				this.readAvailableInput();
			}
			catch (InterruptedException e) {}
		}

		/**
		 * Check for incoming messages, parse them and pass them to the
		 * listener.
		 */
		private void readAvailableInput() {
			if (InkInputReader.this.source == null) {
				Logger.error(TAG, "No mSource.  Can't check for ink.");
			}
			else {
				InkInputReader.this.connection.getEraser().activate();
				InkInputReader.this.connection.beginDraw();

				// If the source has data ready, read it and parse it before
				// sending it on.
				while (InkInputReader.this.source.hasMore()
						&& (this.draining || !InkInputReader.this.reader.stopRequested)) {
					InputStream messages = InkInputReader.this.source.openStream();
					byte[] rawMessages;

					try {
						rawMessages = IOUtils.toByteArray(messages);
					}
					catch (IOException e) {
						// A read failure ends this pass with nothing sent to the listener.
						Asserts.fail(null, null);
						return;
					}

					Logger.d(TAG, "Received local input with %d bytes.", rawMessages.length);

					ArrayList<Message2> parsedMessages = new ArrayList<Message2>();
					// A trailing partial message leaves bytesParsed below the length and fails the
					// check below.
					int bytesParsed = Message2.parseAll(rawMessages, 0, rawMessages.length, parsedMessages);

					// Check that all bytes were parsed.
					Asserts.equal(null, Long.valueOf(rawMessages.length), Long.valueOf(bytesParsed));

					for (Message2 message : parsedMessages) {
						Logger.verbose(TAG, "NWB input: %s", message);
						InkInputReader.this.listener.onContentLoaded(message);
					}
				}
			}
		}
	}
}
