/*
 * UI-thread step of the static-link lookup: it passes the service URL and the returned link to
 * resolveLink, then refreshes the sharing screen's summaries.
 */
package unnamed;

import com.norletor.kapp.uisettings.SharingSettingsActivity;

final class ShowSummaryRunnable implements Runnable {
	final FirmwareCheckCallback callback;
	final String summary;

	ShowSummaryRunnable(FirmwareCheckCallback callback, String summary) {
		this.callback = callback;
		this.summary = summary;
	}

	@Override
	public final void run() {
		// callback.summary holds the service URL, while this.summary holds the link returned by
		// the lookup.
		SessionManager.SessionManagerHolder.getInstance().resolveLink(this.callback.summary, this.summary);
		SharingSettingsActivity.refreshSummaries(this.callback.parent.activity);
	}
}
