/*
 * Opens links that ask for a new window in an external viewer instead of inside the embedded
 * WebView.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.norletor.kapp.HTMLActivity;

public final class HtmlChromeClient extends WebChromeClient {
	final HTMLActivity activity;

	public HtmlChromeClient(final HTMLActivity htmlActivity) {
		super();
		this.activity = htmlActivity;
	}

	@Override
	public final boolean onCreateWindow(final WebView webView, final boolean b, final boolean b2, final Message message) {
		Logger.d("HTMLActivity", "onCreateWindow");
		// The hit test's extra holds the URL of the touched element; when it is null or empty
		// nothing is launched.
		final WebView.HitTestResult hitTestResult = webView.getHitTestResult();
		if (hitTestResult != null && !TextUtils.isEmpty((CharSequence) hitTestResult.getExtra())) {
			final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(hitTestResult.getExtra()));
			this.activity.startActivity(intent);
		}
		// Returning false tells the WebView no window was created, so the message is never used to
		// open one.
		return false;
	}
}
