/*
 * Builds the request for one download poll from the downloader's current request, asking for up to
 * 1000 groups starting at its lastSequence.
 */
package unnamed;

final class DownloadRequest extends SessionApiClient.MessagesRequest {

	final MessageDownloader downloader;

	DownloadRequest(MessageDownloader downloader) {
		this.downloader = downloader;
		this.serverUrl = downloader.request.serverUrl;
		this.sessionId = downloader.request.sessionId;
		this.authorization = downloader.request.authorization;
		this.timeChange = downloader.request.timeChange;
		this.limit = 1000;
		this.nextMessageGroupId = downloader.lastSequence;
	}
}
