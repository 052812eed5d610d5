package com.norletor.kapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tutorial screen ends itself when its page goes to blank. (It runs on the first start only: MainActivityTest.) */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void tutorialEndsWhenItsPageGoesToBlank() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        WebView webView = (WebView) tutorial.findViewById(R.id.tutorial_web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A link within the tutorial is left to the WebView (false) and keeps the screen open.
        // Only about:blank is taken over, and that ends the screen.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_res/raw/tutorial.html#2"));
        assertFalse(tutorial.isFinishing());
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertTrue(tutorial.isFinishing());
    }
}
