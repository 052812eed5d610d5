/*
 * Turns guest join parameters into a join request, copying name into serverUrl, password into
 * sessionId and authToken into password.
 */
package unnamed;

final class GuestSessionInfo extends SessionApiClient.JoinRequest {

	final SharedSessionConnection connection;
	final SharedSessionConnection.JoinParams joinParams;

	GuestSessionInfo(SharedSessionConnection connection, SharedSessionConnection.JoinParams joinParams) {
		this.connection = connection;
		this.joinParams = joinParams;
		this.serverUrl = joinParams.name;
		this.sessionId = joinParams.password;
		this.password = joinParams.authToken;
	}
}
