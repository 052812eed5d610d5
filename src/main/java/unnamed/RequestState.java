/*
 * Builds a plain session request from the owner's server URL, session id and authorization.
 */
package unnamed;

final class RequestState extends SessionApiClient.SessionRequest {
  final SharedSessionUpdater owner;

  RequestState(SharedSessionUpdater owner) {
    this.owner = owner;
    serverUrl = owner.serverUrl;
    sessionId = owner.currentSession.sessionId;
    authorization = owner.currentSession.authorization;
  }
}
