package com.norletor.kapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.ReviewPrompt;

/**
 * The review offer comes on the seventh board connection only, and turning it down stops every
 * later offer.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewPromptTest {
    private ActivityController<MainActivity> main;

    @After
    public void closeTheScreen() {
        main.pause().stop().destroy();
    }

    /**
     * The offer is looked for when the screen comes back, so pause and resume the screen and idle
     * the main looper to run posted work before reading the latest dialog.
     */
    private AlertDialog returnTo() {
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void reviewIsOfferedOnTheSeventhConnectionAndNoThanksEndsIt() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Context context = main.get();
        // Whatever dialog setup may already have left; getting the same object back later means no
        // new dialog was shown.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 6; i++)
            ReviewPrompt.onBoardConnected(context);
        assertSame(before, returnTo());

        ReviewPrompt.onBoardConnected(context);
        AlertDialog offer = returnTo();
        assertNotSame(before, offer);
        assertEquals(context.getString(R.string.rate_now), offer.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Seven more connections would reach the count again even if it restarted at zero, so an
        // unchanged latest dialog shows the offer is gone for good.
        for (int i = 0; i < 7; i++)
            ReviewPrompt.onBoardConnected(context);
        assertSame(offer, returnTo());
    }
}
