package unnamed;

final class RequestState extends SessionApiClient.SessionRequest {
  final SharedSessionUpdater owner;

  RequestState(SharedSessionUpdater owner) {
    this.owner = owner;
    baseUrl = owner.sessionId;
    sessionId = owner.currentSession.sessionId;
    authorization = owner.currentSession.authorization;
  }
}
