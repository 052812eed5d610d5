package unnamed;

final class RequestCopy extends SessionApiClient.AddMessagesRequest {
  final MessageUploader owner;

  RequestCopy(MessageUploader owner) {
    this.owner = owner;
    baseUrl = owner.request.baseUrl;
    sessionId = owner.request.sessionId;
    authorization = owner.request.authorization;
    timeChange = owner.request.timeChange;
    messages = owner.pendingMessages;
  }
}
