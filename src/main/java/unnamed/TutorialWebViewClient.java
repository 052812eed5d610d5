/*
 * Intercepts navigation to about:blank, logs it and calls the activity's onBlankPageRequested.
 * Returning true keeps the WebView from loading that page, while returning false lets every other
 * URL load normally.
 */
package unnamed;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norletor.kapp.TutorialActivity;

public final class TutorialWebViewClient extends WebViewClient {
    final TutorialActivity activity;

    public TutorialWebViewClient(TutorialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        if(url.equals("about:blank")) {
            Logger.d("TutorialActivity", "Overriding about:blank url.");
            TutorialActivity.onBlankPageRequested(activity);
            return true;
        }
        return false;
    }
}
