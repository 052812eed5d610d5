/*
 * Receives the result of a board refresh started by a host that reserves a session without a name.
 * On success it resolves the final reserved name and continues with createOrJoin; each failure
 * becomes a session status passed to handleSessionStatus, where no response is reported as
 * INTERNAL_ERROR.
 */
package unnamed;

final class SessionReservationHandler implements BoardRefreshTask.RefreshCallback {

	final SharedSessionConnection connection;
	final SharedSessionConnection.HostParams hostParams;
	final String reservedName;
	final SharedSessionConnection.JoinParams joinParams;

	SessionReservationHandler(SharedSessionConnection hostConnection,
							  SharedSessionConnection.HostParams hostParams, String reservedName,
							  SharedSessionConnection.JoinParams joinParams) {
		this.connection = hostConnection;
		this.hostParams = hostParams;
		this.reservedName = reservedName;
		this.joinParams = joinParams;
	}

	@Override
	public void onSuccess(String boardName) {
		Logger.d(SharedSessionConnection.LOG_TAG, "reservedSessionUpdated()");

		// The reservedName field holds the board name from the host params; the resolver matches
		// it against the refreshed name.
		String reservedName = hostParams.nameResolver.resolve(this.reservedName, boardName);
		connection.createOrJoin(reservedName, this.reservedName, hostParams, joinParams);
	}

	@Override
	public void onInternalError() {
		connection.handleSessionStatus(SessionApiClient.SessionStatus.INTERNAL_ERROR);
	}

	@Override
	public void onServiceNotFound() {
		connection.handleSessionStatus(SessionApiClient.SessionStatus.SERVICE_NOT_FOUND);
	}

	@Override
	public void onNoResponse() {
		connection.handleSessionStatus(SessionApiClient.SessionStatus.INTERNAL_ERROR);
	}
}
