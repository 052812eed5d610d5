/*
 * Handles a preference click by opening the legal link from ViewerUrls in a view intent, started
 * through the about-activity host.
 */
package unnamed;

import android.content.Intent;
import android.preference.Preference;

import com.norletor.kapp.uisettings.AboutActivity;

public final class OpenPrimaryLinkListener implements Preference.OnPreferenceClickListener {
    final AboutActivity.AboutActivityHost activity;

    public OpenPrimaryLinkListener(
            AboutActivity.AboutActivityHost AboutActivityHost) {
        this.activity = AboutActivityHost;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(Intent.ACTION_VIEW, ViewerUrls.getLegalUri());
        activity.startActivity(intent);
        // Returning true marks the click as handled.
        return true;
    }
}
