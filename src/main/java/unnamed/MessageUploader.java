/*
 * Batches outgoing messages read from a MessageCursor and uploads them with addMessages. Snapshots
 * and viewports become one entry each, while a stroke is gathered per contact number from its
 * begin to its end and queued only when it ends. Every queued entry gets the next sequence id and
 * is tracked in the RequestKeyTracker so the downloader can drop its echo. pendingLock guards the
 * pending list and the open strokes between refresh and close.
 */
package unnamed;

import android.os.Handler;

import com.fendevio.protocol.InkMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A utility class for uploading messages to a session.
 */
public final class MessageUploader extends PeriodicTask {

	public interface UploadListener {
		/// The messages were uploaded.  Do not upload them again. */
		void onComplete();
		/// There was an error uploading the messages.  Try again later. */
		void onError(SessionApiClient.SessionStatus error);
	}

	private final SessionApiClient messageCache;
	private final RequestKeyTracker messageStore;
	private final UploadListener listener;
	private final MessageCursor messageSource;
	final SessionApiClient.AddMessagesRequest request;
	private int sequence;
	/**
	 * Entries not yet accepted by the server; a failed upload keeps them for the next refresh.
	 */
	List<SessionApiClient.Message> pendingMessages = new ArrayList<>();
	private Map<Integer, SessionApiClient.Message> strokesInProgress = new HashMap<>();
	private Object pendingLock = new Object();
	private boolean closing;

	///////////////////////////////////////////////////////////////////////////

	public MessageUploader(SessionApiClient.AddMessagesRequest request,
						   MessageCursor messageSource, RequestKeyTracker keyTracker,
						   UploadListener listener) {
		this(request, messageSource, keyTracker, listener, null, null);
	}

	private MessageUploader(SessionApiClient.AddMessagesRequest request,
							MessageCursor messageSource, RequestKeyTracker keyTracker,
							UploadListener listener, SessionApiClient messageCache, Handler boardHandler) {
		super("MessageUploader", 1300L, null);
		Logger.d("MessageUploader", "SharedSessionMessageUploader: %s", request);
		this.listener = listener;
		this.messageCache = new SessionApiClient();
		this.messageSource = messageSource;
		this.messageStore = keyTracker;
		this.request = request;
		this.sequence = 0;
		schedule();
	}

	@Override
	public final void close() {
		Logger.d("MessageUploader", "close");
		// Set before taking the lock so a running fill loop stops at its next read.
		closing = true;
		messageSource.close();

		synchronized (pendingLock) {
			super.close();
			pendingMessages.clear();
			strokesInProgress.clear();
		}
	}

	@Override
	protected final void refresh() {
		Logger.d("MessageUploader", "refresh");
		synchronized (pendingLock) {
			// Only the first read can wait, and only when nothing is pending; later reads use
			// next() and the loop stops at the first null.
			boolean didWait = pendingMessages.isEmpty();
			// Caps a batch at 1000 entries; further messages stay on the cursor for the next
			// refresh.
			while (pendingMessages.size() < 1000) {
				Message2 message = didWait ? messageSource.poll(1300L, TimeUnit.MILLISECONDS)
					: messageSource.next();
				didWait = false;
				if (closing || message == null)
					break;

				switch (MessageType.fromId(message.getType())) {
					case SNAPSHOT:
					case VIEWPORT: {
						SessionApiClient.Message entry = new SessionApiClient.Message();
						entry.seqId = sequence++;
						entry.items = Collections.singletonList(message);
						pendingMessages.add(entry);
						messageStore.trackRequest(entry);
					}
					break;
					case STROKE_BEGIN: {
						strokesInProgress.put(((InkMessage)message).getContactNumber(),
											  new SingleItemRequest(this, message));
					}
					break;
					case CURVE_PATH:
					case CIRCLE_SHAPE:
					case LINE_PATH: {
						// Needs an earlier STROKE_BEGIN with the same contact number that has not
						// yet ended.
						SessionApiClient.Message entry =
							strokesInProgress.get(((InkMessage)message).getContactNumber());
						entry.items.add(message);
					}
					break;
					case STROKE_END: {
						SessionApiClient.Message entry =
							strokesInProgress.remove(((InkMessage)message).getContactNumber());
						// The id is taken at the end, so ids follow completion order: if contact 2
						// ends before contact 1, contact 2 gets the lower id.
						entry.seqId = sequence++;
						entry.items.add(message);
						pendingMessages.add(entry);
						messageStore.trackRequest(entry);
					}
					break;
				}
			}
		}

		// The upload call runs outside the lock and even with an empty batch, so every round
		// reports upload health.
		RequestCopy requestCopy = new RequestCopy(this);
		setRequest(requestCopy);
		SessionApiClient.SessionStatus uploadStatus = messageCache.addMessages(requestCopy);
		if (uploadStatus != SessionApiClient.SessionStatus.SUCCESS) {
			if (!isStopped()) {
				listener.onError(uploadStatus);
				reschedule();
			}
		} else {
			synchronized (pendingLock) {
				// Only success drops the pending entries.
				pendingMessages = new ArrayList<>();
			}

			schedule();
			listener.onComplete();
		}
	}
}
