package com.norletor.kapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import unnamed.HtmlChromeClient;
import unnamed.HtmlWebViewClient;

/**
 * Shows a help or web page in the app; links that open a new window go to the browser.
 */
public class HTMLActivity extends Activity {

    private static final String EXTRA_URL = "com.norletor.kapp.intent.extra.URL";
    private static final String EXTRA_TITLE = "com.norletor.kapp.intent.extra.TITLE";

    public static void start(Activity activity, String url, String title) {
        Intent intent = new Intent(activity, HTMLActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        WebView webView = (WebView) findViewById(R.id.html_web_view);
        webView.setWebViewClient(new HtmlWebViewClient(this));
        webView.setWebChromeClient(new HtmlChromeClient(this));
        webView.getSettings().setSupportMultipleWindows(true);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
