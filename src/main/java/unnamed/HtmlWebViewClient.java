/*
 * Attaches a WebViewClient with default behavior to an HTMLActivity; it keeps the activity
 * reference but overrides nothing.
 */
package unnamed;

import android.webkit.WebViewClient;

import com.norletor.kapp.HTMLActivity;

public final class HtmlWebViewClient extends WebViewClient {
	final HTMLActivity activity;

	public HtmlWebViewClient(final HTMLActivity htmlActivity) {
		super();
		this.activity = htmlActivity;
	}
}
