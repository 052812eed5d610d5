/*
 * Polls the server for message groups and passes each delivered entry's items to a
 * DownloadListener. Each refresh builds a DownloadRequest from the shared request and
 * lastSequence, so a poll resumes after the last group received. Entries whose key is still in the
 * shared RequestKeyTracker were uploaded by this client and are dropped. When syncTime is set, the
 * first refresh emits SyncBegin and a later one emits SyncEnd once catch-up is over.
 */
package unnamed;

import android.os.Handler;

import com.fendevio.protocol.StrokeBegin;
import com.fendevio.protocol.SyncBegin;
import com.fendevio.protocol.SyncEnd;
import com.fendevio.protocol.Viewport;
import com.norletor.kapp.util.TimedSnapshot;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * A utility class for downloading messages from a session.
 */
public final class MessageDownloader extends PeriodicTask {

	public interface DownloadListener {
		void onMessages(Collection<Message2> messages);
		void onError(SessionApiClient.SessionStatus error);
	}

	private final SessionApiClient messageCache;
	private final RequestKeyTracker messageStore;
	private final DownloadListener listener;
	final SessionApiClient.MessagesRequest request;
	/**
	 * Group id the next poll starts from; each received group sets it to its seq plus one, e.g.
	 * groups 4 and 5 leave it at 6.
	 */
	int lastSequence;
	/**
	 * Local timestamp to catch up to; zero disables the sync checks, and it is set to zero once
	 * SyncEnd is sent.
	 */
	private long syncTime;
	private boolean needsSyncBegin;

	///////////////////////////////////////////////////////////////////////////

	public MessageDownloader(SessionApiClient.MessagesRequest request, long syncTime,
							 RequestKeyTracker keyTracker, DownloadListener listener) {
		this(request, syncTime, keyTracker, listener, null, null);
	}

	private MessageDownloader(SessionApiClient.MessagesRequest request, long syncTime,
							  RequestKeyTracker keyTracker, DownloadListener listener,
							  SessionApiClient messageCache, Handler boardHandler) {
		super("MessageDownloader", 1900L, null);
		Logger.d("MessageDownloader", "SharedSessionMessageUploader: %s", request);
		this.listener = listener;
		this.messageCache = new SessionApiClient();
		this.messageStore = keyTracker;
		this.request = request;

		this.syncTime = syncTime;
		this.needsSyncBegin = syncTime != 0;
		this.lastSequence = 0;

		schedule();
	}

	@Override
	protected final void refresh() {
		Logger.d("MessageDownloader", "refresh");

		if (needsSyncBegin) {
			listener.onMessages(Collections.singletonList((Message2)new SyncBegin(2)));
			needsSyncBegin = false;
		}

		DownloadRequest requestCopy = new DownloadRequest(this);
		setRequest(requestCopy);
		SessionApiClient.MessagesResult messagesResult = messageCache.getMessages(requestCopy);
		if (messagesResult.status != SessionApiClient.SessionStatus.SUCCESS) {
			if (!isStopped()) {
				listener.onError(messagesResult.status);
				reschedule();
			}
		} else {
			boolean sendSyncEnd;
			// A catching-up poll that returns no groups ends catch-up at once.
			sendSyncEnd = syncTime > 0 && messagesResult.groups.isEmpty(); // catchup message
			boolean receivedFrames = false;

			for (SessionApiClient.MessageGroup messageGroup : messagesResult.groups) {
				lastSequence = messageGroup.seq + 1;
				for (SessionApiClient.Message entry : messageGroup.messages) {
					String key = RequestKeyTracker.buildRequestKey(entry);
					// remove reports whether the key was tracked and drops it from the tracker in
					// the same step.
					boolean suppressed = messageStore.keys.remove(key);
					Logger.v(RequestKeyTracker.TAG, "remove %s -> %s: %s", key, suppressed, entry);
					if (!suppressed) {
						listener.onMessages(entry.items);
						receivedFrames = true;
					}

					// check sync state
					if (syncTime > 0) {
						long time;
						// Catch-up ends at the first entry newer than syncTime; only the first
						// item's type decides how its time is read, and any other type throws.
						Message2 m = entry.items.get(0);
						switch (MessageType.fromId(m.getType())) {
						case STROKE_BEGIN:
							time = ((StrokeBegin)m).getTime();
							break;
						case VIEWPORT:
							time = ((Viewport)m).getTimestamp();
							break;
						case SNAPSHOT:
							time = ((TimedSnapshot)m).timestamp;
							break;
						default:
							throw new IllegalArgumentException("No time available for m:" + m);
						}
						if (time > syncTime) {
							sendSyncEnd = true;
						}
					}
				}
			}
			if (sendSyncEnd) {
				syncTime = 0;
				listener.onMessages(Collections.singletonList((Message2)new SyncEnd()));
			} else if (!receivedFrames) {
				// A poll with nothing new still produces an empty delivery, which the listener
				// treats as a successful poll.
				listener.onMessages(Arrays.<Message2>asList());
			}

			reschedule();
		}
	}
}
