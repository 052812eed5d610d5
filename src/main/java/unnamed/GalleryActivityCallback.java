/*
 * Reacts to an export's outcome in GalleryActivity: success dismisses the dialog held by the
 * activity if there is one, and failure replaces it with a new one from DialogFactory.
 */
package unnamed;

import com.norletor.kapp.GalleryActivity;

public final class GalleryActivityCallback implements ExportTask.ExportCallback {
	final GalleryActivity activity;

	public GalleryActivityCallback(final GalleryActivity galleryActivity) {
		this.activity = galleryActivity;
	}

	@Override
	public final void onSuccess() {
		if (GalleryActivity.getDialog(activity) != null) {
			GalleryActivity.getDialog(activity).dismiss();
		}
	}

	@Override
	public final void onFailure() {
		GalleryActivity.setDialog(activity, DialogFactory.create(activity));
	}
}
