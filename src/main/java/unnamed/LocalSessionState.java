/*
 * Builds an update request from the owner's current session, marking the name and workspace bounds
 * for update only when the owner holds a pending value.
 */
package unnamed;

final class LocalSessionState extends SessionApiClient.UpdateSessionRequest {
  final SharedSessionUpdater owner;

  LocalSessionState(SharedSessionUpdater owner) {
    this.owner = owner;
    serverUrl = owner.serverUrl;
    sessionId = owner.currentSession.sessionId;
    authorization = owner.currentSession.authorization;
    if (owner.sessionName != null) {
      updateName = true;
      sessionName = owner.sessionName;
    }
    if (owner.pendingBounds != null) {
      updateWorkspaceBounds = true;
      workspaceBounds = owner.pendingBounds;
    }
  }
}
