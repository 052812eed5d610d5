/*
 * Handles a preference click by opening the IP link from ViewerUrls in a view intent, started
 * through the about-activity host.
 */
package unnamed;

import android.content.Intent;
import android.preference.Preference;

import com.norletor.kapp.uisettings.AboutActivity;

public final class OpenSecondaryLinkListener implements Preference.OnPreferenceClickListener {
    final AboutActivity.AboutActivityHost activity;

    public OpenSecondaryLinkListener(
            AboutActivity.AboutActivityHost aboutActivityHost) {
        this.activity = aboutActivityHost;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(Intent.ACTION_VIEW, ViewerUrls.getIpUri());
        activity.startActivity(intent);
        // Returning true marks the click as handled.
        return true;
    }
}
