/*
 * Keeps one shared session alive by creating it (from a CreateSessionRequest) or joining it (from
 * a JoinRequest), then repeatedly fetching it or pushing pending changes. The refresh override
 * holds all of this logic and reports each outcome to the SessionListener. Callers set a new name
 * through updateSessionName and end the work through closeSession. Pending name and bounds are
 * shared with callers under lock and stay pending until the server echoes them back. After
 * closeSession, refresh deletes the session or the joined user once and then does nothing.
 */
package unnamed;

import android.graphics.Rect;
import android.os.Handler;

import unnamed.SessionApiClient.CreateSessionRequest;
import unnamed.SessionApiClient.JoinRequest;
import unnamed.SessionApiClient.JoinResult;
import unnamed.SessionApiClient.SessionRequest;
import unnamed.SessionApiClient.SessionResult;
import unnamed.SessionApiClient.SessionStatus;

public class SharedSessionUpdater extends PeriodicTask {

  public interface SessionListener {
    void onStart();

    void onSessionLoaded(JoinResult result);

    void onSessionCreated(SessionResult result);

    void onSessionUpdated(SessionResult result);

    void onError(SessionStatus status);
  }

  static final String TAG = SharedSessionUpdater.class.getSimpleName();

  private final SessionApiClient requester;
  private final SessionListener listener;
  final CreateSessionRequest sharedSession;
  private final JoinRequest tokenSource;
  Object lock = new Object();

  SessionResult currentSession;
  String serverUrl;
  String sessionName;
  Rect pendingBounds;
  private boolean closed;

  public SharedSessionUpdater(CreateSessionRequest sharedSession, SessionListener listener) {
    this(sharedSession, null, listener, null, null);
  }

  public SharedSessionUpdater(JoinRequest tokenSource, SessionListener listener) {
    this(null, tokenSource, listener, null, null);
  }

  private SharedSessionUpdater(CreateSessionRequest sharedSession, JoinRequest tokenSource,
          SessionListener listener, SessionApiClient requester, Handler handler) {
    super(TAG, 3100L, null);
    Logger.d(TAG, "SharedSessionUpdater: %s, %s", sharedSession, tokenSource);
    this.requester = new SessionApiClient();
    this.listener = listener;
    this.sharedSession = sharedSession;
    this.tokenSource = tokenSource;
    // Asks for a first refresh right away, which takes the create or join path because
    // currentSession is still null.
    refreshNow();
  }

  private SessionRequest createSessionRequest() {
    return new RequestState(this);
  }

  public final void updateSessionName(String sessionName) {
    Logger.d(TAG, "updateSessionName: " + sessionName);
    // Name changes are accepted only when the updater was built with a CreateSessionRequest. The
    // value stays pending until refresh sends it.
    Asserts.check("SharedSessionUpdater creation request null for update session name", sharedSession != null);

    synchronized (lock) {
      this.sessionName = sessionName;
    }
  }

  /**
   * Sets closed under the lock. Only when deleteSession is true and a session exists does it ask
   * for an immediate refresh, whose closed branch sends the delete request before the base task is
   * closed.
   */
  public final void closeSession(boolean deleteSession) {
    Logger.d(TAG, "close");
    synchronized (lock) {
      closed = true;
      if (currentSession != null && deleteSession) {
        refreshNow();
      }
      super.close();
    }
  }

  /**
   * Passes null to assertNotNull so that callers are pointed to closeSession(boolean), the method
   * that also marks the updater closed.
   */
  @Override
  public final void close() {
    Asserts.assertNotNull("Call the other close", null);
  }

  @Override
  protected final void refresh() {
    Logger.d(TAG, "refresh");
    if (closed) {
      // Clearing currentSession after the delete means later refreshes while closed send nothing
      // more.
      if (currentSession != null) {
        if (sharedSession != null) {
          requester.deleteSession(createSessionRequest());
        } else {
          requester.deleteUser(createSessionRequest());
        }
        currentSession = null;
      }
    } else {
      SessionResult result = null;
      JoinResult joinResult = null;
      // There is either no session yet or its authorization was cleared by the INVALID_AUTH_TOKEN
      // case below, so the session is created or joined again. A join's fields are copied into a
      // SessionResult so both paths share the handling that follows.
      if (currentSession == null || currentSession.authorization == null) {
        if (sharedSession != null) {
          onRequest(sharedSession);
          result = requester.createSession(sharedSession);
        } else {
          onRequest(tokenSource);
          joinResult = requester.joinSession(tokenSource);
          // Reusing SessionResult as temporary result data storage while processing the JoinResult.
          result = new SessionResult();
          result.status = joinResult.status;
          result.sessionName = joinResult.sessionName;
          result.sessionId = joinResult.sessionId;
          result.authorization = joinResult.authToken;
          result.serverTime = joinResult.serverTime;
          result.serverUrl = joinResult.serverUrl;
        }
        if (result != null) {
          serverUrl = result.serverUrl;
        }
      } else {
        // With nothing pending, the session is only fetched; otherwise an update carries just the
        // pending name and/or bounds.
        if (sessionName == null && pendingBounds == null) {
          SessionRequest request = createSessionRequest();
          onRequest(request);
          result = requester.getSession(request);
        } else {
          LocalSessionState request = new LocalSessionState(this);
          onRequest(request);
          result = requester.updateSession(request);
        }
      }
      if (result.status != SessionStatus.SUCCESS) {
        if (!isCancelled()) {
          // A joined updater that already holds a session treats an invalid token as expired: it
          // clears the authorization so the next refresh joins again instead of reporting an
          // error.
          if (tokenSource != null && currentSession != null
                  && result.status == SessionStatus.INVALID_AUTH_TOKEN) {
            // Invalid page token => Try generating a new one
            currentSession.authorization = null;
            refreshNow();
          } else {
            listener.onError(result.status);
            // Retries are scheduled only when a session is already held. After a failed join, only
            // the four listed statuses retry; any other status stops the cycle.
            if (currentSession != null) {
              if (joinResult == null) {
                scheduleNextRefresh();
              } else {
                switch (joinResult.status) {
                  case SERVICE_NOT_FOUND:
                  case INTERNAL_SERVER_ERROR:
                  case INTERNAL_ERROR:
                  case NO_RESPONSE:
                    scheduleNextRefresh();
                    break;
                  default:
                    ; // do nothing else
                }
              }
            }
          }
        }
      } else {
        // Server returned success
        SessionResult prevSession = currentSession;
        currentSession = result;
        // The first success reports loaded or created, and later successes report updated. A
        // rejoin after an invalid token therefore calls onSessionUpdated.
        if (prevSession == null) {
          // Logged in
          if (joinResult != null) {
            listener.onSessionLoaded(joinResult);
          } else {
            listener.onSessionCreated(result);
          }
        } else {
          listener.onSessionUpdated(result);
        }

        // After a join, refresh runs again at once, and that run takes the fetch or update path
        // because the new session has an authorization.
        if (joinResult != null) {
          refreshNow();
        } else {
          // Reschedule the next get request
          scheduleNextRefresh();
        }

        // A pending value is dropped only when the server returns the same value. For example, if
        // "A" is pending and the server returns "B", "A" is sent again on the next refresh.
        synchronized (lock) {
          if (sessionName != null && sessionName.equals(currentSession.sessionName)) {
            sessionName = null;
          }

          // Check if the server has replaced the Bounds
          if (pendingBounds != null && currentSession.workspaceBounds != null
                  && pendingBounds.equals(currentSession.workspaceBounds)) {
            pendingBounds = null;
          }
        }
      }
    }
  }

  /**
   * Forwards the base task's start to the listener.
   */
  @Override
  protected final void start() {
    listener.onStart();
  }

}
