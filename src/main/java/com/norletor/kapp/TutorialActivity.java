package com.norletor.kapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import unnamed.TutorialChromeClient;
import unnamed.TutorialWebViewClient;

/**
 * The intro tutorial (web content); it runs by itself on the first start, and ends when its page goes to about:blank.
 */
public class TutorialActivity extends Activity {

    private static final String PREF_TUTORIAL_SHOWN = "PREF_TUTORIAL_SHOWN";

    /** Starts the tutorial if it has never been shown; returns whether it did. */
    public static boolean autoRunIfNeeded(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        if (preferences.getBoolean(PREF_TUTORIAL_SHOWN, false)) {
            return false;
        }
        preferences.edit().putBoolean(PREF_TUTORIAL_SHOWN, true).commit();
        activity.startActivity(new Intent(activity, TutorialActivity.class));
        return true;
    }

    public static void onBlankPageRequested(TutorialActivity activity) {
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        WebView webView = (WebView) findViewById(R.id.tutorial_web_view);
        webView.setWebViewClient(new TutorialWebViewClient(this));
        webView.setWebChromeClient(new TutorialChromeClient(this));
        webView.loadUrl("file:///android_res/raw/tutorial.html");
    }
}
