package unnamed;

import com.fendevio.protocol.DeviceInformation;

/** A SharedSessionConnection.SessionListener that ignores every event; subclasses take the ones they need. */
public class SessionEventAdapter implements SharedSessionConnection.SessionListener {
    @Override public void onSessionStarted(String httpBaseUrl, String sessionId, String sessionName, int usersCount, int maxUsersCount) {}
    @Override public void onSessionReady(DeviceInformation deviceInformation, String sessionId, String sessionRefId) {}
    @Override public void onClockOffset(long offset) {}
    @Override public void onConnected() {}
    @Override public void onHealthChanged(boolean available, boolean healthy) {}
    @Override public void onServiceNotFound() {}
    @Override public void onInvalidPassword() {}
    @Override public void onUserLimitExceeded() {}
    @Override public void onNoResponse() {}
    @Override public void onInternalError() {}
    @Override public void onSizeChanged(int usersCount, int maxUsersCount) {}
    @Override public void onNameChanged(String sessionName) {}
    @Override public void onSessionNotFound() {}
    @Override public void onJoinFailed() {}
}
