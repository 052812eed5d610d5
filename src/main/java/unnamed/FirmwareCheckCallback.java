/*
 * Refresh callback for the static-link lookup: on success it posts the returned link to the UI
 * thread, and it ignores the three failure outcomes.
 */
package unnamed;

final class FirmwareCheckCallback implements BoardRefreshTask.RefreshCallback {
	final StaticLinkChangeListener parent;
	/**
	 * Holds the service URL the lookup was started for; ShowSummaryRunnable passes it along with
	 * the link.
	 */
	final String summary;

	FirmwareCheckCallback(StaticLinkChangeListener parent, String summary) {
		this.parent = parent;
		this.summary = summary;
	}

	@Override
	public final void onNoResponse() {
	}

	@Override
	public final void onInternalError() {
	}

	@Override
	public final void onSuccess(String link) {
		parent.activity.runOnUiThread(new ShowSummaryRunnable(this, link));
	}

	@Override
	public final void onServiceNotFound() {
	}
}
