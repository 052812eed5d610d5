/*
 * Holds the tutorial activity but overrides nothing, so every WebChromeClient callback keeps its
 * default behaviour.
 */
package unnamed;

import android.webkit.WebChromeClient;

import com.norletor.kapp.TutorialActivity;

public final class TutorialChromeClient extends WebChromeClient {
    final TutorialActivity activity;

    public TutorialChromeClient(TutorialActivity activity) {
        this.activity = activity;
    }
}
