/*
 * Connects a host or a guest to a shared session through the session API, then relays messages
 * both ways between a local MessageQueue and the server. The constructor picks host or guest mode
 * and registers for network changes. It then calls createOrJoin, or, for a host reserving a
 * session with no name, starts a BoardRefreshTask with a SessionReservationHandler instead.
 * createOrJoin claims a sequence number and cursor in the queue and builds a SharedSessionUpdater;
 * its SessionCallback calls started, which builds a MessageUploader and a MessageDownloader that
 * share one RequestKeyTracker. Errors from these three channels go through handleSessionStatus,
 * which closes the connection on fatal statuses, and sessionHealthyStatus, which merges the three
 * statuses into one health report. stateLock guards closed and the status fields, while
 * sessionLock orders listener callbacks and queue writes, and where both are held sessionLock is
 * taken first.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Rect;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.Workspace;

import java.util.Collection;
import java.util.Objects;

@SuppressLint("HardcodedNonLog")
public class SharedSessionConnection {
	/**
	 * Callbacks to the app; started and the error handlers invoke them while holding sessionLock,
	 * so no two of them run at once.
	 */
	public interface SessionListener {
		/// Hosted session created. */
		void onSessionStarted(String httpBaseUrl, String sessionId, String sessionName, int usersCount, int maxUsersCount);

		/// Session ready.  DeviceInformation object has been initialized and ready to go. */
		void onSessionReady(DeviceInformation deviceInformation, String sessionId, String sessionRefId);

		/**
		 * Receives expiry minus serverTime from each session update, clamped so it is never
		 * negative.
		 */
		void onClockOffset(long offset);

		void onConnected();

		/**
		 * Fired only when availability or health actually flips while the connection is open,
		 * never on repeated identical statuses.
		 */
		void onHealthChanged(boolean available, boolean healthy);

		void onServiceNotFound();

		void onInvalidPassword();

		void onUserLimitExceeded();

		void onNoResponse();

		void onInternalError();

		/**
		 * Both values are the server counts minus one, so a session of 3 users out of 10 is
		 * reported as 2 and 9.
		 */
		void onSizeChanged(int usersCount, int maxUsersCount);

		void onNameChanged(String sessionName);

		/// Session not found, or its auth token is no longer valid. */
		void onSessionNotFound();

		/// A guest could not join because the session was not found before it started. */
		void onJoinFailed();
	}

	/**
	 * authToken is sent as the create request's name and sessionKey as its password;
	 * reserveSession with a null reservedSessionName makes the constructor refresh the board
	 * before creating.
	 */
	public static final class HostParams {
		public String name;
		public String authToken;
		public String sessionKey;
		/**
		 * Must be non-null: it supplies the sequence counter, the upload cursor and the buffer
		 * that downloaded messages are written into.
		 */
		public MessageQueue connectionData;
		public boolean reserveSession;
		public String reservedSessionName;
		public NameResolver nameResolver;
	}

	/**
	 * Passed whole to GuestSessionInfo to build the join request.
	 */
	public static final class JoinParams {
		public String name; // board code
		public String password;
		public String authToken;
		public MessageQueue connectionData;
	}

	public static final class ConnectionOptions {
	}

	static final String LOG_TAG = SharedSessionConnection.class.getSimpleName();
	public final boolean isOwner;
	final SessionListener listener;
	private final ConnectionOptions options;

	/**
	 * All three channel statuses start at SUCCESS so a new connection counts as healthy and
	 * available until a channel reports otherwise.
	 */
	private SessionApiClient.SessionStatus sessionStatus = SessionApiClient.SessionStatus.SUCCESS;
	private SessionApiClient.SessionStatus uploadStatus = SessionApiClient.SessionStatus.SUCCESS;
	private SessionApiClient.SessionStatus downloadStatus = SessionApiClient.SessionStatus.SUCCESS;
	/**
	 * When false, or when the network is down, sessionHealthyStatus stores success as NO_RESPONSE
	 * and re-triggers the channel, and connectivity returning does not call resume().
	 */
	public boolean reconnectEnabled = true;
	public boolean hostConnected = true; // the host's board link is up, as the host session reports it
	public boolean reconnectPending;
	public boolean networkAvailable = true;
	public Object stateLock = new Object();
	public SharedSessionUpdater session; // API session info
	/**
	 * Exactly one of these two is set by started(); createdSession is then replaced on every
	 * onSessionUpdated.
	 */
	private SessionApiClient.SessionResult createdSession;
	private SessionApiClient.JoinResult joinedSession;

	private final MonotonicClock timeSource; // tracks time
	private MessageUploader uploader; // session -> server
	private MessageDownloader downloader; // server -> session
	public boolean closed; // connection closed, true after close(). must lock stateLock

	private MessageCursor sessionStore; // cursor, session -> uploader
	private MessageQueue sessionRegistry; // buffer, downloader -> session
	/**
	 * A local sequence number tagging this connection's messages in the queue, unrelated to the
	 * API session id string used in started().
	 */
	private int sessionId; // sequence number of this connection in sessionRegistry

	final Object sessionLock = new Object(); // orders listener callbacks and sessionRegistry writes

	/**
	 * Set once, in started() under both locks; until then uploader and downloader are null, which
	 * is why resume() and close() check it first.
	 */
	boolean hasStarted; // session API started

	private final NetworkConnectivityMonitor networkMonitor;
	private final NetworkConnectivityMonitor.ConnectivityListener networkListener;

	///////////////////////////////////////////////////////////////////////////

	public SharedSessionConnection(JoinParams params, MonotonicClock timeSource, SessionListener listener) {
		this(null, params, timeSource, listener, new ConnectionOptions());
	}

	public SharedSessionConnection(HostParams params, MonotonicClock timeSource, SessionListener listener) {
		this(params, null, timeSource, listener, new ConnectionOptions());
	}

	private SharedSessionConnection(HostParams hostParams, JoinParams joinParams,
									MonotonicClock clock, SessionListener listener,
									ConnectionOptions options) {
		Logger.d(LOG_TAG, "SharedSessionConnection()");
		// Exactly one of the two parameter objects must be given; the public constructors each
		// pass null for the other.
		Asserts.check("host iff not guest", (hostParams == null) != (joinParams == null));

		this.listener = listener;
		this.isOwner = (hostParams != null);
		this.options = options;
		this.timeSource = clock;

		networkMonitor = NetworkConnectivityMonitor.MonitorHolder.getInstance();
		networkListener = new NetworkListener();
		// Registered before any request is sent, so connectivity changes during setup already
		// update networkAvailable.
		networkMonitor.addListener(networkListener, networkAvailable);

		// A host reserving a session without a name refreshes the board first, then resolves the name
		final String boardName = isOwner ? hostParams.name : joinParams.name;
		// Null for guests and for hosts that do not reserve a session.
		String reservedName = (isOwner && hostParams.reserveSession)
			? hostParams.reservedSessionName
			: null;
		// Same test as reserveSession with a null name; in that case createOrJoin is not called
		// here, and the refresh task gets the handler instead.
		if (hostParams != null && hostParams.reserveSession && hostParams.reservedSessionName == null) {
			SessionReservationHandler callback
				= new SessionReservationHandler(this, hostParams, boardName, joinParams);
			new BoardRefreshTask(boardName, callback);
		} else {
			createOrJoin(reservedName, boardName, hostParams, joinParams);
		}
	}

	///////////////////////////////////////////////////////////////////////////

	final void createOrJoin(String reservedName, String boardName,
							HostParams hostParams, JoinParams joinParams) {
		Logger.d(LOG_TAG, "createOrJoin()");
		synchronized (stateLock) {
			// Nothing is built for a connection that close() has already marked closed.
			if (closed) return;

			// Session identifiers
			Logger.d(LOG_TAG, "createOrJoin() - as %s", (isOwner ? "owner" : "guest"));
			sessionRegistry = isOwner ? hostParams.connectionData : joinParams.connectionData;
			// Each connection sharing a queue takes the next counter value, so ids are distinct;
			// the cursor at that id is what the uploader reads, and downloads are added under the
			// same id.
			sessionId = sessionRegistry.sequenceCounter.incrementAndGet();
			sessionStore = sessionRegistry.cursorAt(sessionId);

			// Define session request
			if (isOwner) {
				SessionApiClient.CreateSessionRequest createSession = new SessionApiClient.CreateSessionRequest();
				createSession.serverUrl = boardName;
				createSession.sessionRefId = reservedName;
				createSession.name = hostParams.authToken;
				createSession.password = hostParams.sessionKey;

				// The first message at the cursor must be a DeviceInformation or the cast throws;
				// peek leaves the optional Workspace after it in place for the uploader.
				DeviceInformation deviceInformation = (DeviceInformation)sessionStore.next();
				Message2 message = sessionStore.peek();
				Workspace workspaceMessage = (message != null && MessageType.fromId(message.getType()) == MessageType.WORKSPACE)
					? (Workspace)message : null;
				createSession.board = new SessionInfoFromDevice(this, deviceInformation);

				// Canvas bounds come from the workspace message when it has them, else the physical size.
				if (workspaceMessage != null && workspaceMessage.hasBounds()) {
					createSession.canvas = new Rect(workspaceMessage.getLeft(), workspaceMessage.getTop(),
														  workspaceMessage.getRight(), workspaceMessage.getBottom());
				} else {
					createSession.canvas = new Rect(0, 0, deviceInformation.getPhysicalWidth(),
														  deviceInformation.getPhysicalHeight());
				}
				createSession.viewPort = new Rect(0, 0, deviceInformation.getPhysicalWidth(),
														deviceInformation.getPhysicalHeight());
				// Analog boards get "write-host", all others "write-all".
				createSession.writeMode = deviceInformation.getAnalog() ? "write-host" : "write-all";

				SessionCallback sessionCallback = new SessionCallback();
				session = new SharedSessionUpdater(createSession, sessionCallback);
			} else {
				Logger.d(LOG_TAG, "createOrJoin() - as guest");
				GuestSessionInfo sessionInfo = new GuestSessionInfo(this, joinParams);
				SessionCallback sessionCallback = new SessionCallback();
				session = new SharedSessionUpdater(sessionInfo, sessionCallback);
			}
		}
	}

	/**
	 * Also called when connectivity returns while reconnecting is enabled.
	 */
	public void resume() {
		// Not locked; session is null before createOrJoin builds it, and uploader and downloader
		// exist only once started() has run.
		if (session != null) session.restart();
		if (hasStarted) {
			uploader.restart();
			downloader.restart();
		}
	}

	/**
	 * Permanently close this session.
	 *
	 * @param dontSave true if the session was requested deleted by the user.
	 */
	public void close(boolean dontSave) {
		// Only the first call does anything: closed is set under stateLock before the channels
		// close, so later callbacks that check it stop, and the network listener is removed last.
		Logger.d(LOG_TAG, "close( %s )", dontSave);
		synchronized (stateLock) {
			if (closed) return;
			closed = true;

			if (session != null) {
				session.closeSession(dontSave);
			}
			if (hasStarted) {
				uploader.close();
				downloader.close();
			}
			networkMonitor.removeListener(networkListener);
		}
	}

	///////////////////////////////////////////////////////////////////////////

	public interface NameResolver {
		String resolve(String orgName, String matchName);
	}

	final class SessionCallback implements SharedSessionUpdater.SessionListener {
		@Override
		public void onSessionCreated(SessionApiClient.SessionResult sessionResult) {
			Logger.d(LOG_TAG, "sessionCreated()");
			started(sessionResult, null);
		}

		@Override
		public void onSessionLoaded(SessionApiClient.JoinResult joinResult) {
			Logger.d(LOG_TAG, "sessionJoined()");
			started(null, joinResult);
		}

		@Override
		public void onSessionUpdated(SessionApiClient.SessionResult sessionResult) {
			// The previous result is kept for the host's comparisons; a guest compares the name
			// against its join result instead, because its createdSession starts null.
			SessionApiClient.SessionResult oldSession = createdSession;
			createdSession = sessionResult;
			// A successful update marks the session channel healthy.
			sessionHealthyStatus(SessionApiClient.SessionStatus.SUCCESS, null, null);

			synchronized (sessionLock) {
				// We're a guest
				if (!isOwner) {
					if (!Objects.equals(joinedSession.sessionName, sessionResult.sessionName)) {
						listener.onNameChanged(sessionResult.sessionName);
					}
					// A guest reports the size on every update, whereas the host reports it only
					// when a count changed.
					listener.onSizeChanged(sessionResult.userCount - 1, sessionResult.maxUserCount - 1);
				}

				// We're the host
				else {
					if (!Objects.equals(oldSession.sessionName, sessionResult.sessionName)) {
						listener.onNameChanged(sessionResult.sessionName);
					}
					if (oldSession.userCount != sessionResult.userCount
						|| oldSession.maxUserCount != sessionResult.maxUserCount) {
						listener.onSizeChanged(sessionResult.userCount - 1, sessionResult.maxUserCount - 1);
					}

					if (!Objects.equals(oldSession.authorization, sessionResult.authorization)) {
						Logger.d(LOG_TAG, "Auth token changed, updating uploader/downloader requests");
						// The request objects are shared with the uploader and downloader, so
						// their next calls carry the new token.
						downloader.request.authorization = sessionResult.authorization;
						uploader.request.authorization = sessionResult.authorization;
					}
				}

				// For example an expiry of 5000 and a server time of 2000 give 3000; an expiry
				// already past gives 0.
				long timeOffset = sessionResult.expiry - sessionResult.serverTime;
				timeOffset = Math.max(timeOffset, 0L);
				listener.onClockOffset(timeOffset);
			}
		}

		@Override
		public void onStart() {
			listener.onConnected();
		}

		@Override
		public void onError(SessionApiClient.SessionStatus status) {
			// Guests drop invalid auth token errors here, so handleSessionStatus only sees that
			// status for a host.
			if (!isOwner && status == SessionApiClient.SessionStatus.INVALID_AUTH_TOKEN)
				return;
			handleSessionStatus(status);
			// Before started() only the fatal handling runs; health is tracked once the session
			// has begun.
			if (hasStarted) {
				sessionHealthyStatus(status, null, null);
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////

	final class NetworkListener implements NetworkConnectivityMonitor.ConnectivityListener {

		@Override
		public final void onConnectivityChanged(boolean connected) {
			// Ignored after close; a regained connection with reconnect enabled restarts the
			// session and, if started, both channels, while stateLock is still held.
			synchronized (stateLock) {
				if (closed)
					return;
				networkAvailable = connected;
				if (reconnectEnabled && connected)
					resume();
			}
		}
	}

	final class DownloadCallback implements MessageDownloader.DownloadListener {
		/**
		 * Called when messages are received from the server.
		 */
		@Override
		public void onMessages(Collection<Message2> messages) {
			// A successful download marks the download channel healthy before the messages are
			// queued.
			sessionHealthyStatus(null, null, SessionApiClient.SessionStatus.SUCCESS);
			synchronized (sessionLock) {
				for (Message2 message : messages) {
					// Tagged with this connection's sequence number, and written under sessionLock
					// so writes do not interleave with listener callbacks.
					sessionRegistry.addMessage(message, sessionId);
				}
			}
		}

		/**
		 * Called when message download from the server has failed.
		 */
		@Override
		public void onError(SessionApiClient.SessionStatus status) {
			// Same guest filter as the other two channels.
			if (!isOwner && status == SessionApiClient.SessionStatus.INVALID_AUTH_TOKEN)
				return;
			handleSessionStatus(status);
			sessionHealthyStatus(null, null, status);
		}
	}

	final class UploadCallback implements MessageUploader.UploadListener {
		@Override
		public void onComplete() {
			// A finished upload marks the upload channel healthy.
			sessionHealthyStatus(null, SessionApiClient.SessionStatus.SUCCESS, null);
		}

		@Override
		public void onError(SessionApiClient.SessionStatus status) {
			// Guests do not report invalid auth token errors.
			if (!isOwner && status == SessionApiClient.SessionStatus.INVALID_AUTH_TOKEN)
				return;
			handleSessionStatus(status);
			sessionHealthyStatus(null, status, null);
		}
	}

	///////////////////////////////////////////////////////////////////////////

	private void started(SessionApiClient.SessionResult createdSession,
						 SessionApiClient.JoinResult joinedSession) {
		Logger.d(LOG_TAG, "started()");
		// Exactly one result is given: created for a host, joined for a guest.
		Asserts.check("host iff not guest", (createdSession == null) != (joinedSession == null));
		Asserts.checkNot("Not starting twice", hasStarted);

		synchronized (sessionLock) {
			// A close that wins the race means no uploader or downloader is built, and hasStarted
			// stays false.
			if (closed) {
				Logger.d(LOG_TAG, "started() - already closed");
				return;
			}

			synchronized (stateLock) {
				hasStarted = true;
				this.createdSession = createdSession;
				this.joinedSession = joinedSession;
				// One local timestamp is used for both offsets so they mirror each other exactly.
				final long localNow = timeSource.nextTimestamp();

				String baseUrl = (createdSession != null) ? createdSession.serverUrl : joinedSession.serverUrl;
				final String sessionId = (createdSession != null) ? createdSession.sessionId : joinedSession.sessionId;
				// The token comes from the result's authorization field for a host and its
				// authToken field for a guest.
				String authToken = (createdSession != null) ? createdSession.authorization : joinedSession.authToken;
				final long serverNow = (createdSession != null) ? createdSession.serverTime : joinedSession.serverTime;

				SessionApiClient.AddMessagesRequest uploadRequest = new SessionApiClient.AddMessagesRequest();
				uploadRequest.serverUrl = baseUrl;
				uploadRequest.sessionId = sessionId;
				uploadRequest.authorization = authToken;
				// The two offsets have opposite signs: server 10000 and local 9000 give the upload
				// request 1000 and the download request -1000.
				uploadRequest.timeChange = serverNow - localNow;

				// The same RequestKeyTracker is handed to both uploader and downloader.
				RequestKeyTracker keyTracker = new RequestKeyTracker();
				Logger.d(LOG_TAG, "started() - creating uploader");
				uploader = new MessageUploader(uploadRequest, sessionStore, keyTracker, new UploadCallback());

				SessionApiClient.MessagesRequest downloadRequest = new SessionApiClient.MessagesRequest();
				downloadRequest.serverUrl = baseUrl;
				downloadRequest.sessionId = sessionId;
				downloadRequest.authorization = authToken;
				downloadRequest.timeChange = localNow - serverNow;
				// Guests pass the local time as the download sync time, hosts pass 0.
				long syncTime = (joinedSession != null) ? localNow : 0;

				Logger.d(LOG_TAG, "started() - creating downloader");
				downloader = new MessageDownloader(downloadRequest, syncTime, keyTracker, new DownloadCallback());
			}

			// Okay to call now
			if (createdSession != null) {
				listener.onSessionStarted(createdSession.serverUrl,
										  (createdSession.sessionRefId == null)
											  ? createdSession.sessionId
											  : createdSession.sessionRefId,
										  createdSession.sessionName,
										  createdSession.userCount - 1,
										  createdSession.maxUserCount - 1);
			} else {
				DeviceInformation deviceInformation = new DeviceInformation(2);
				Workspace workspace = new Workspace(0);
				SessionApiClient.BoardInfo board = joinedSession.board;

				// Size comes from the view port, else from the board; with neither, the new
				// object's defaults stay.
				if (joinedSession.viewPort != null) {
					deviceInformation.setPhysicalWidth(joinedSession.viewPort.width());
					deviceInformation.setPhysicalHeight(joinedSession.viewPort.height());
				} else if (board != null) {
					deviceInformation.setPhysicalWidth(board.width);
					deviceInformation.setPhysicalHeight(board.height);
				}
				if (joinedSession.canvas != null) {
					Rect canvasBounds = joinedSession.canvas;
					// Bounds are set only when the canvas size differs from the physical size,
					// e.g. a 1920x1080 canvas on a 1920x1080 view port leaves the workspace
					// without bounds, matching the host side, which falls back to the physical
					// size.
					if (canvasBounds.width() != deviceInformation.getPhysicalWidth()
						|| canvasBounds.height() != deviceInformation.getPhysicalHeight()) {
						workspace.setBounds(canvasBounds.left,
											canvasBounds.top,
											canvasBounds.right,
											canvasBounds.bottom);
					}
				}
				if (board != null) {
					deviceInformation.setAnalog(board.analog);
					// Firmware version and part number are written straight into the struct bytes
					deviceInformation.ensureWritable();
					ByteUtils.writeLong(board.firmwareVersion, deviceInformation.data, deviceInformation.getPayloadOffset() + 20, 4);
					deviceInformation.ensureWritable();
					ByteUtils.writeLong(board.systemPartNumber, deviceInformation.data, deviceInformation.getPayloadOffset() + 16, 4);

					// A null sanitized id, or a decode that throws IllegalArgumentException,
					// stores the raw id as the friendly name; a decode that returns null or an
					// invalid address zeroes the address bytes and sets no name.
					String boardCode = StringValidator.sanitize(board.boardId);
					if (boardCode != null) {
						try {
							AddressCodec addressCodec = AddressCodec.decode(boardCode);
							deviceInformation.ensureWritable();
							// 6-byte board address, zeroed when the code is not a valid address
							if (addressCodec != null && addressCodec.isValid()) {
								ByteUtils.copyBytes(deviceInformation.data, deviceInformation.getPayloadOffset() + 61,
													addressCodec.bytes, 0, 6);
							} else {
								ByteUtils.fillZero(deviceInformation.data, deviceInformation.getPayloadOffset() + 61, 6);
							}
						} catch (IllegalArgumentException e) {
							deviceInformation.setFriendlyName(board.boardId);
						}
					} else {
						deviceInformation.setFriendlyName(board.boardId);
					}
				} else {
					deviceInformation.setAnalog(false);
				}

				// Queued as DeviceInformation then Workspace, the same order the host side reads
				// from its cursor.
				sessionRegistry.addMessage(deviceInformation, sessionId);
				sessionRegistry.addMessage(workspace, sessionId);
				listener.onSessionReady(deviceInformation, joinedSession.sessionId, joinedSession.sessionName);
			}
		}
	}

	/**
	 * Reports an error status to the listener, closing the connection where it is fatal.
	 */
	void handleSessionStatus(SessionApiClient.SessionStatus status) {
		// Runs under sessionLock and calls close(), which takes stateLock, so the connection is
		// already closed when the listener hears of the error.
		synchronized (sessionLock) {
			if (!closed) {
				switch (status) {
				case INVALID_AUTH_TOKEN:
					Asserts.check("Invalid auth token when session not started", hasStarted);
					if (isOwner) {
						close(false);
						listener.onSessionNotFound();
					}
					break;
				// Always closes; a host must already have started, while a guest gets
				// onSessionNotFound after starting and onJoinFailed before.
				case SESSION_NOT_FOUND:
					close(false);
					if (isOwner) {
						Asserts.check("Session not found value as session owner, never started.", hasStarted);
						listener.onSessionNotFound();
					} else
						 // Guest
						if (hasStarted) {
							listener.onSessionNotFound();
						} else {
							listener.onJoinFailed();
						}
					break;
				case INVALID_PASSWORD:
					Asserts.checkNot("Invalid password error for session owner", isOwner);
					close(false);
					listener.onInvalidPassword();
					break;
				case USER_LIMIT_EXCEEDED:
					Asserts.checkNot("User limit exceeded error for session owner", isOwner);
					close(false);
					listener.onUserLimitExceeded();
					break;
				// These two close the connection only before start; afterwards they affect health
				// alone and the channels carry on.
				case NO_RESPONSE:
				case INTERNAL_ERROR:
					if (!hasStarted) {
						close(false);
						listener.onNoResponse();
					}
					break;
				case INTERNAL_SERVER_ERROR:
					close(false);
					listener.onInternalError();
					break;
				// Like NO_RESPONSE, fatal only before start; after it, sessionHealthyStatus
				// reports the service as unavailable.
				case SERVICE_NOT_FOUND:
					if (!hasStarted) {
						close(false);
						listener.onServiceNotFound();
					}
					break;
				// Any other value, SUCCESS included, is not an error status and throws.
				default:
					throw new IllegalArgumentException("wtf? status=" + status);
				}
			}
		}
	}

	/**
	 * A null argument leaves that channel's status unchanged, so each caller updates only its own
	 * channel; health is computed before and after so only real changes reach the listener.
	 */
	private void sessionHealthyStatus(SessionApiClient.SessionStatus sessionStatusUpdate,
									  SessionApiClient.SessionStatus uploadStatusUpdate,
									  SessionApiClient.SessionStatus downloadStatusUpdate) {
		synchronized (sessionLock) {
			boolean wasHealthy, healthy;
			boolean wasAvailable, isAvailable;
			synchronized (stateLock) {
				wasHealthy = sessionStatus == SessionApiClient.SessionStatus.SUCCESS
					&& uploadStatus == SessionApiClient.SessionStatus.SUCCESS
					&& downloadStatus == SessionApiClient.SessionStatus.SUCCESS;
				wasAvailable = sessionStatus != SessionApiClient.SessionStatus.SERVICE_NOT_FOUND
					&& uploadStatus != SessionApiClient.SessionStatus.SERVICE_NOT_FOUND
					&& downloadStatus != SessionApiClient.SessionStatus.SERVICE_NOT_FOUND;
				// While suspended an incoming success is stored as NO_RESPONSE and the channel is
				// kicked again, so recovery is not reported until it happens with reconnecting
				// allowed and the network up.
				boolean suspend = !reconnectEnabled || !networkAvailable;
				if (sessionStatusUpdate != null) {
					sessionStatus = sessionStatusUpdate;
					if (suspend) {
						// preserve the error so that it can be deferred
						if (sessionStatusUpdate == SessionApiClient.SessionStatus.SUCCESS)
							sessionStatus = SessionApiClient.SessionStatus.NO_RESPONSE;
						session.restart();
					}
				}
				if (uploadStatusUpdate != null) {
					uploadStatus = uploadStatusUpdate;
					if (suspend) {
						// preserve the error so that it can be deferred
						if (uploadStatusUpdate == SessionApiClient.SessionStatus.SUCCESS)
							uploadStatus = SessionApiClient.SessionStatus.NO_RESPONSE;
						uploader.trigger();
					}
				}
				if (downloadStatusUpdate != null) {
					downloadStatus = downloadStatusUpdate;
					if (suspend) {
						// preserve the error so that it can be deferred
						if (downloadStatusUpdate == SessionApiClient.SessionStatus.SUCCESS)
							downloadStatus = SessionApiClient.SessionStatus.NO_RESPONSE;
						downloader.trigger();
					}
				}

				// Healthy needs all three at SUCCESS, and available needs none at
				// SERVICE_NOT_FOUND: a download at NO_RESPONSE gives available but unhealthy, and
				// a later download success alone flips it back to healthy.
				healthy = sessionStatus == SessionApiClient.SessionStatus.SUCCESS
					&& uploadStatus == SessionApiClient.SessionStatus.SUCCESS
					&& downloadStatus == SessionApiClient.SessionStatus.SUCCESS;

				isAvailable = sessionStatus != SessionApiClient.SessionStatus.SERVICE_NOT_FOUND
					&& uploadStatus != SessionApiClient.SessionStatus.SERVICE_NOT_FOUND
					&& downloadStatus != SessionApiClient.SessionStatus.SERVICE_NOT_FOUND;
			}
			// The listener is called outside stateLock but inside sessionLock, so it is ordered
			// with the other callbacks.
			if ((wasHealthy != healthy || wasAvailable != isAvailable) && !closed) {
				Logger.d(LOG_TAG, "communicationHealthChanged: available=%s, healthy=%s", isAvailable, healthy);
				listener.onHealthChanged(isAvailable, healthy);
			}
		}
	}
}
