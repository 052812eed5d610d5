/*
 * Add-messages request that reuses the uploader's current server URL, session id, authorization
 * and time change, but carries the uploader's pending messages.
 */
package unnamed;

final class RequestCopy extends SessionApiClient.AddMessagesRequest {
  final MessageUploader owner;

  RequestCopy(MessageUploader owner) {
    this.owner = owner;
    serverUrl = owner.request.serverUrl;
    sessionId = owner.request.sessionId;
    authorization = owner.request.authorization;
    timeChange = owner.request.timeChange;
    messages = owner.pendingMessages;
  }
}
