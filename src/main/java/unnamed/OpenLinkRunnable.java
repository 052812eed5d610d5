/*
 * Opens a link from a settings screen, either in another app through a view intent or inside the
 * app's HTMLActivity with a title.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import com.norletor.kapp.HTMLActivity;
import com.norletor.kapp.uisettings.BaseSettingsActivity;

public final class OpenLinkRunnable implements Runnable {
    final BaseSettingsActivity activity;
    final boolean external;
    final String url;
    final String title;

    public OpenLinkRunnable(BaseSettingsActivity activity, boolean external, String url, String title) {
        this.activity = activity;
        this.external = external;
        this.url = url;
        this.title = title;
    }

    @Override
    public final void run() {
        // The title only matters for the in-app branch; with no app able to view the link,
        // startActivity throws.
        if (external) {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            activity.startActivity(intent);
        } else {
            HTMLActivity.start(activity, url, title);
        }
    }
}
