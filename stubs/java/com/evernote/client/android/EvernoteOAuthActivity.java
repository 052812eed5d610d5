package com.evernote.client.android;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Stands in for the Evernote Android SDK 1.1's EvernoteOAuthActivity, the sign-in screen the app's manifest
 * declares. The account is the one signing in at the Evernote service ({@link EvernoteSession#serviceUrl}); the
 * screen takes its token into the session and answers RESULT_OK, or RESULT_CANCELED when no token comes.
 */
public class EvernoteOAuthActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final EvernoteSession session = EvernoteSession.getInstance(this, null, null, null, false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String token = null;
				try {
					token = new JSONObject(EvernoteSession.call("POST", "/oauth", null,
							new JSONObject().put("consumerKey", session.consumerKey).toString())).getString("authToken");
					session.persistAuthenticationToken(token);
				} catch (Exception e) {
					// no token: the user stays signed out
				}
				final boolean signedIn = token != null;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setResult(signedIn ? RESULT_OK : RESULT_CANCELED);
						finish();
					}
				});
			}
		}).start();
	}
}
