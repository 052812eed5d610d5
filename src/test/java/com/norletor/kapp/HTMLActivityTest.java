package com.norletor.kapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HTMLActivityTest {

    @Test
    public void pageOpensInTheAppAndNewWindowsGoToTheBrowser() {
        // A plain activity to start from; Robolectric records the intent that start sends instead
        // of launching anything.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        HTMLActivity.start(from, "http://localhost/help?topic=scan", "Help");
        // Built from the recorded intent, the activity gets exactly the data and extras that start
        // put in.
        HTMLActivity html = Robolectric.buildActivity(HTMLActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();

        assertEquals("Help", html.getTitle());
        WebView webView = (WebView) html.findViewById(R.id.html_web_view);
        assertEquals("http://localhost/help?topic=scan", shadowOf(webView).getLastLoadedUrl());

        assertTrue(webView.getSettings().supportMultipleWindows());
        // The hit test result stands for the link that was tapped; opening a new window must hand
        // that URL to the browser as ACTION_VIEW.
        shadowOf(webView).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://localhost/shop"));
        shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, null);
        Intent browser = shadowOf(html).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost/shop", browser.getDataString());
    }
}
