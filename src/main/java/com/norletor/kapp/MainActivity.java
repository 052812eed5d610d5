/*
 * The start screen: a QR scanner with an app menu. When created fresh it initializes app
 * utilities, pre-generates the security exchange, styles the action bar and resets developer mode
 * unless that mode is kept between restarts. The menu offers quick connect to the last scanned
 * code, the library, help and settings. On start it shows a one-time update notice. On resume it
 * runs the tutorial or may offer a review prompt. On stop it reports the time since creation.
 */
package com.norletor.kapp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.norletor.kapp.qrscanner.ScanBaseActivity;
import com.norletor.kapp.uisettings.SettingsActivity;

import unnamed.Analytics;
import unnamed.EncryptedSharedPreferences;
import unnamed.AppUtils;
import unnamed.Logger;
import unnamed.ReviewDismissListener;
import unnamed.ReviewMarketClickListener;
import unnamed.ReviewNeverClickListener;
import unnamed.ReviewPrompt;
import unnamed.SecurityExchangePool;
import unnamed.StringCipher;
import unnamed.ViewerUrls;

/**
 * Start screen: the QR code scanner with the app menu.
 */
public class MainActivity extends ScanBaseActivity {

    private static final String TAG = "MainActivity";
    /**
     * Set once in onCreate. onStop reports the elapsed time from it.
     */
    private long startedAt;

    @Override
    public final int getLayoutId() {
        return R.layout.activity_main;
    }

    private long createdAt;

    @Override public void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        int flags = getIntent().getFlags();
        // An instance brought to the front by an intent finishes at once and skips the setup
        // below.
        boolean history = ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0);

        if (history) {
            finish();
        } else {
            AppUtils.initialize(this);

            SecurityExchangePool.ensurePregenerated();

            createdAt = System.currentTimeMillis();
            startedAt = System.currentTimeMillis();
            final ActionBar actionBar = getActionBar();
            actionBar.setIcon(getResources().getDrawable(R.drawable.namelogo));
            actionBar.setDisplayShowTitleEnabled(false);
            // Reports the time since createdAt as the board load time.
            Analytics.sendTiming(this, R.string.category_timing, System.currentTimeMillis() - createdAt,
                    R.string.variable_board_session_length, R.string.label_timing_board_load_time);

            SharedPreferences sharedPref = EncryptedSharedPreferences.getInstance(MainActivity.this);
            // Defaults to false, so developer mode is turned off and the developer key reloaded
            // unless the user chose to keep the mode between restarts.
            if (!(sharedPref.getBoolean(getString(R.string.pref_key_developer_mode_saves_between_restarts), false))) {
                // Turn developer mode off if we have not opted to keep it between restarts
                sharedPref.edit().putBoolean(getString(R.string.pref_key_developer_mode_activated), false).commit();
                StringCipher.loadDeveloperKey();
            }
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_qr_code_scanner, menu);
        String lastScannedCode = AppUtils.getLastScannedQrData();
        // Quick connect is removed when it is disabled or no code has been scanned yet.
        if (!AppUtils.isQuickConnectEnabled(this) || TextUtils.isEmpty(lastScannedCode)) {
            menu.removeItem(R.id.qr_code_scanner_quick_connect);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.qr_code_scanner_quick_connect:
                String lastScannedCode = AppUtils.getLastScannedQrData();
                if (!TextUtils.isEmpty(lastScannedCode)) {
                    // An unparseable stored code makes navigateIfValid return false, and nothing
                    // happens.
                    LiveBoardActivity.navigateIfValid(this, lastScannedCode, null);
                }
                break;
            case R.id.qr_code_scanner_library:
                Logger.d(TAG, "onSnapshotsClicked");
                startActivity(new Intent(this, LibraryActivity.class));
                break;
            case R.id.qr_code_scanner_help:
                Logger.d(TAG, "onHelpClicked");
                // The help page is opened in HTMLActivity with all three help arguments null.
                HTMLActivity.start(this, ViewerUrls
                                .getHelpUri(null, null, null).toString(),
                         getString(R.string.help));
                break;
            case R.id.qr_code_scanner_settings:
                Logger.d(TAG, "onSettingsClicked");
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override protected void onStart() {
        super.onStart();
        Analytics.trackActivityStart(MainActivity.this, this);

        // See if the app is waiting for an update (and user prompt)
        if (PreferenceManager.getDefaultSharedPreferences(App.getInstance()).contains("PREF_DCB_UPDATE_DIALOG_REQUIRED")) {
            // Clear the flag
            PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                    .remove("PREF_DCB_UPDATE_DIALOG_REQUIRED").commit();

            // Present a modal dialog with dismiss button
            android.app.AlertDialog.Builder builder   = new android.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.dcb_updating_dialog_title);
            builder.setMessage(R.string.dcb_updating_dialog_text);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.create().show();
        }
    }

    @Override public void onResume() {
        Logger.d(TAG, "onResume");
        super.onResume();
        // When the tutorial auto-runs, the review prompt is skipped on this resume.
        if (TutorialActivity.autoRunIfNeeded(this)) {
            Logger.d(TAG, "auto-running tutorial");
        } else {
            Logger.d("UserReview", "offerToReview");
            ReviewPrompt reviewPrompt = new ReviewPrompt(this);
            SharedPreferences preferences = EncryptedSharedPreferences.getInstance(reviewPrompt.context);
            boolean offerReview = true;
            // Choosing never stops all further prompts.
            if (preferences.getBoolean("UserReview.NEVER_REVIEW", false)) {
                Logger.d("UserReview", "Never review again");
                offerReview = false;
            } else {
                int connectionCount = preferences.getInt("UserReview.CONNECTION_COUNT", 0);
                boolean canReview = preferences.getBoolean("UserReview.CAN_REVIEW", false);
                Logger.d("UserReview", "shouldOfferToReview count=%s canReview=%s",
                        Logger.intArg(connectionCount), Logger.booleanArg(canReview));
                // CAN_REVIEW is consumed, reset to false, whenever it is read as true, so each
                // time it is set allows only one check.
                if (canReview) {
                    preferences.edit().putBoolean("UserReview.CAN_REVIEW", false).commit();
                    // Offer only on every 7th connection, up to 70 connections
                    if (connectionCount > 70 || connectionCount % 7 != 0) {
                        offerReview = false;
                    }
                } else {
                    offerReview = false;
                }
            }
            if (offerReview) {
                // Rate now, no thanks and ask me later each get a listener that shares the same
                // ReviewPrompt.
                AlertDialog dialog = new AlertDialog.Builder(reviewPrompt.context).create();
                dialog.setTitle(R.string.usage_data_heading_text);
                dialog.setMessage(reviewPrompt.context.getString(R.string.usage_data_body_text_google));
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, reviewPrompt.context.getString(R.string.rate_now),
                        new ReviewMarketClickListener(reviewPrompt));
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, reviewPrompt.context.getString(R.string.no_thanks),
                        new ReviewNeverClickListener(reviewPrompt));
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, reviewPrompt.context.getString(R.string.ask_me_later),
                        new ReviewDismissListener(reviewPrompt));
                dialog.show();
            }
        }
        // Runs after the tutorial and review handling on every resume.
        AppUtils.handleResume(this);
    }

    @Override protected void onStop() {
        Analytics.trackActivityStop(MainActivity.this, this);
        // Reports the time since startedAt, which is set once in onCreate.
        Analytics.sendTiming(this, R.string.category_timing, System.currentTimeMillis() - startedAt,
                R.string.variable_board_entire_work_time, R.string.label_timing_board_entire_work_time);
        super.onStop();
    }
}
