/*
 * Runs the live board screen and ties it to the shared SessionPresenter. On create it either sends
 * the user back to MainActivity or builds the connecting and live board views and passes the
 * launch intent to SessionPresenter as a host or guest session. While resumed it listens for
 * PresentationInfo updates. Each update replaces sessionState, may start a firmware check or a
 * background update service, and is forwarded to both layouts. An update with no session finishes
 * the activity. A persisted disconnect-completed flag is cleared on create and set when the
 * session ends, and it decides whether a later launch from history is redirected.
 */
package com.norletor.kapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendevio.protocol.DeviceInformation;
import com.norletor.kapp.liveboard.ConnectingLayout;
import com.norletor.kapp.liveboard.LiveBoardLayout;
import com.norletor.kapp.updater.tools.DownloadUpdateService;

import java.util.List;

import unnamed.AnalyticsEventLogger;
import unnamed.Analytics;
import unnamed.AlertDialogHelper;
import unnamed.AppContext;
import unnamed.EncryptedSharedPreferences;
import unnamed.AppUtils;
import unnamed.FirmwareInfo;
import unnamed.FirmwareProgressReceiver;
import unnamed.FirmwareUpdateCallback;
import unnamed.LiveBoardLaunchDialogListener;
import unnamed.Logger;
import unnamed.MessageSource;
import unnamed.PackedVersion;
import unnamed.ServiceRequest;
import unnamed.ServiceRequestBuilder;
import unnamed.SessionManager;
import unnamed.ServiceAddressResolver;
import unnamed.SessionPresenter;
import unnamed.SharingOptionsFragment;
import unnamed.StringValidator;
import unnamed.UpdateChecker;
import unnamed.UpdateInfoParser;
import unnamed.UpdateState;
import unnamed.WebServiceTask;

/**
 * Activity that displays the live board.
 */
public class LiveBoardActivity extends ViewingActivity implements SessionPresenter.PresentationListener {

    private static final String TAG = "LiveBoardActivity";

    /**
     * Both layouts are created in onCreate and stay null when onCreate redirects to MainActivity.
     */
    private LiveBoardLayout liveBoardLayout;
    private ConnectingLayout connectingLayout;
    protected RelativeLayout liveBoardRoot;

    private Handler mainHandler;

    /**
     * The font scale last applied to the views. onConfigurationChanged divides the new scale by it
     * to get a relative factor.
     */
    private float fontScale;

    /**
     * Read and written only through the static getPresenter and setPresenter helpers.
     */
    private FirmwareInfo presenter;

    /**
     * Registered in onResume and unregistered in onPause, so firmware progress is received only
     * while the activity is resumed.
     */
    private FirmwareProgressReceiver firmwareProgress;

    /**
     * Set through markRestartRequested.
     */
    private boolean restartRequested = false;

    /**
     * onNavigateUp and sendLink check it for null and visibility.
     */
    public SharingOptionsFragment sharingPopup;

    /**
     * Looked up in onCreate. onBackPressed hides it before any disconnect is requested.
     */
    public View sharingOptions;

    /**
     * Starts as a default PresentationInfo rather than null, so the methods that read it work
     * before the first update arrives.
     */
    private SessionPresenter.PresentationInfo sessionState =
            new SessionPresenter.PresentationInfo();

    public static FirmwareInfo getPresenter(LiveBoardActivity instance) {
        return instance.presenter;
    }

    /**
     * Stores the given FirmwareInfo on the instance and returns the stored value.
     */
    public static FirmwareInfo setPresenter(LiveBoardActivity instance,
            FirmwareInfo firmwareDownloadPresenter) {
        instance.presenter = firmwareDownloadPresenter;
        return instance.presenter;
    }

    @Override
    protected final MessageSource getMessageSource() {
        // The newest snapshot of the host session.
        return SessionPresenter.getInstance().hostSession.getLatestSnapshot();
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void showMessageSources(List<MessageSource> sources) {

        // Only a host shows message sources. A null list falls back to every snapshot of the host
        // session, which is what onPresentationInfo passes on a board disconnect.
        if (sessionState != null && sessionState.isHost) {
            if ( sources == null)
            {
                sources = getMessageSources();
            }

            super.showMessageSources( sources);
        }
    }


    @Override
    protected final List<MessageSource> getMessageSources() {
        return SessionPresenter.getInstance().hostSession.getSnapshots();
    }

    @Override
    protected final String getSessionTitle() {
        String name = sessionName;
        // Uses the guest URL when one is known and non-empty, otherwise the inherited session
        // name.
        return sessionState != null && !TextUtils.isEmpty(sessionState.guestUrl) ? sessionState.guestUrl : name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "++onCreate");

        SharedPreferences sharedPreference = EncryptedSharedPreferences.getInstance(getApplicationContext());
        boolean isLastExit = true;

        boolean isHistoryLaunch = false;
        if (getIntent() != null) {
            int flags = getIntent().getFlags();
            // The flag tells whether the system relaunched the activity from the recent-apps list
            // rather than a fresh intent.
            isHistoryLaunch = ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
        }

        // Defaults to true when the key was never written, so a first history launch is also
        // treated as following a clean disconnect.
        isLastExit = sharedPreference
                .getBoolean(getApplicationContext().getString(R.string.pref_key_disconnect_completed), true);

        Logger.d(TAG, "prev=%s, history=%s", isLastExit, isHistoryLaunch);
        // A relaunch from history after the last session ended cleanly would reopen a finished
        // session, so the scanner is shown instead.
        if (isHistoryLaunch && isLastExit) {
            Logger.d(TAG, "launched from history, and previous was a clean disconnect: redirect to QR Scanner Activity ");
            startActivity(new Intent(getBaseContext(), MainActivity.class));
            finish();
        } else {
            // Cleared with commit(), so the write finishes before the session starts. A history
            // relaunch during this session is then not redirected; onPresentationInfo sets the
            // flag back to true when the session ends.
            sharedPreference.edit()
                    .putBoolean(getApplicationContext().getString(R.string.pref_key_disconnect_completed), false).commit();

            mainHandler = new Handler(getMainLooper());
            // Baseline for later font scale changes in onConfigurationChanged.
            fontScale = getResources().getConfiguration().fontScale;
            setContentView(R.layout.activity_live_board);
            this.liveBoardRoot = (RelativeLayout) findViewById(R.id.live_board_root);

            LiveBoardLayout liveBoardLayout = new LiveBoardLayout(this);
            // Both layouts are inserted at index 0, behind any views from the XML layout such as
            // the sharing options.
            liveBoardRoot.addView(liveBoardLayout, 0);
            this.liveBoardLayout = liveBoardLayout;
            this.liveBoardLayout.setSessionName(sessionName);

            ConnectingLayout connectingLayout = new ConnectingLayout(this);
            liveBoardRoot.addView(connectingLayout, 0);
            this.connectingLayout = connectingLayout;
            // The connecting view is shown and the board view hidden. The activity changes neither
            // visibility again.
            this.connectingLayout.setVisibility(View.VISIBLE);
            this.liveBoardLayout.setVisibility(View.GONE);

            sharingOptions = findViewById(R.id.sharing_options);
            firmwareProgress = new FirmwareProgressReceiver(this);
            setTitle(getString(R.string.app_name));
            if (getActionBar() != null) {
                // The action bar stays hidden.
                getActionBar().hide();
            }

            Intent launchIntent = getIntent();
            // May finish the activity when the intent carries neither a board URL nor a VIEW
            // action.
            processLaunchIntent(launchIntent);
            Logger.d(TAG, "--onCreate()");
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        Logger.d(TAG, "onNewIntent");

        // A VIEW intent for the session already joined is ignored. Any other VIEW intent is
        // confirmed first, because switching ends or replaces the current session.
        if (Intent.ACTION_VIEW.equals(newIntent.getAction())) {
            if (newIntent.getDataString().equals(sessionState.guestId)) {
                Logger.d(TAG, "already in this session... do nothing");
            } else {
                int alertTitle = R.string.session_will_end_title_case;
                int alertMessage = R.string.switch_conversation_with_viewers;

                // A guest gets switch wording, chosen by whether a hosted board exists to return
                // to. A host keeps the session-will-end wording.
                if (!sessionState.isHost) {
                    alertTitle = R.string.switch_conversation_title_case;
                    alertMessage = sessionState.hostUrl != null ?
                            R.string.switch_conversation_old_board_restored :
                                R.string.switch_conversation_old_no_board;
                }


                // Continue hands the new intent to LiveBoardLaunchDialogListener. Cancel only
                // closes the dialog.
                new AlertDialog.Builder(this).setTitle(alertTitle).setMessage(
                        alertMessage).setPositiveButton(R.string.continue_title,
                        new LiveBoardLaunchDialogListener(this, newIntent)).setNegativeButton(
                        android.R.string.cancel, null).show();
            }
        } else if (Intent.ACTION_MAIN.equals(newIntent.getAction())) {
            Logger.i(TAG, "App brought to foreground from app icon while in a session.  Not doing anything.");
        } else if (!sessionState.isHost) {
            // Only a guest joins the board from the intent
            SessionPresenter.getInstance().addGuestBoard2(newIntent.getDataString());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.d(TAG, "onStart");
        Analytics.trackActivityStart(this, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause");
        Analytics.trackActivityStop(this, this);
        // Mirrors onResume, so presentation updates reach this activity only while it is resumed.
        SessionPresenter.getInstance().removeListener(this);
        firmwareProgress.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        AppUtils.handleResume(this);

        SessionPresenter.getInstance().addListener(this);
        firmwareProgress.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop");
        Analytics.trackActivityStop(this, this);
        // Closes any dialog held by AlertDialogHelper so it does not outlive the visible activity.
        AlertDialogHelper.dismissDialog();


    }

    @Override
    public boolean onNavigateUp() {
        Logger.d(TAG, "onNavigateUp");
        // While the sharing popup exists, Up behaves like Back and is reported as handled.
        if (sharingPopup != null) {
            onBackPressed();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        Logger.d(TAG, "onBackPressed");
        // Back first closes the sharing options. Otherwise it asks whichever layout is visible to
        // disconnect. It never calls super.onBackPressed, so Back alone does not finish the
        // activity.
        if (sharingOptions.getVisibility() ==  View.VISIBLE) {
            sharingOptions.setVisibility(View.GONE);
        } else {
            if (connectingLayout.getVisibility() == View.VISIBLE) {
                connectingLayout.requestDisconnect();
            } else if (liveBoardLayout.getVisibility() == View.VISIBLE) {
                liveBoardLayout.requestDisconnect();
            }
        }
    }

    public final void sendLink() {
        AnalyticsEventLogger.trackEvent(this, R.string.action_send_link_clicked);

        // Builds a plain-text share whose subject and body include the session name and a join
        // link.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_link_email_subject, sessionName));
        SessionManager.SessionSettings ss = SessionManager.SessionManagerHolder.getInstance().getSettings();

        // Uses the guest id when one is known. Otherwise it builds the link from the session
        // settings' subdomain and static link.
        final String url = sessionState.guestId != null ? sessionState.guestId
                : new ServiceAddressResolver(true).buildSessionUrl(ss.subdomain, ss.staticLink);
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.send_link_email_body, sessionName, url));
        try {
            // Failing to open the chooser shows a short toast instead of throwing.
            startActivity(Intent.createChooser(intent, getString(R.string.send_link)));
        } catch (Exception ex) {
            Toast.makeText(this, getString(R.string.unable_to_send), Toast.LENGTH_SHORT).show();
        }

        Analytics.sendEvent(this, R.string.category_share, R.string.action_share, R.string.label_share);
        // The second event records where the share came from: the sharing options when the popup
        // is visible, otherwise the session popup.
        Analytics.sendEvent(this, R.string.category_share, sharingPopup != null && sharingPopup.isVisible() ?
                R.string.action_share_from_session_opt : R.string.action_share_from_session_popup, R.string.label_share);
    }

    /**
     * Each update either ends the screen or updates sessionState and the layouts. Along the way it
     * may trigger a firmware check and handle a board disconnect.
     */
    @Override @SuppressWarnings("deprecation") public final void onPresentationInfo(SessionPresenter.PresentationInfo info){
        Logger.d(TAG, "refresh, new snapshots count:" + info.snapshotCount);
        // A null session means the session has ended. The flag is set with apply(), which writes
        // asynchronously, and the activity finishes.
        if (info.session == null) {
            SharedPreferences sharedPreference = EncryptedSharedPreferences.getInstance(getApplicationContext());
            sharedPreference.edit().putBoolean(getApplicationContext()
                    .getString(R.string.pref_key_disconnect_completed), true).apply();
            finish();
        } else {
            // Compares session objects by identity. Rendering restarts from the host session's
            // message queue only when a different session arrives.
            if (sessionState == null || sessionState.session != info.session) {
                liveBoardLayout.resetRender(SessionPresenter.getInstance().hostSession.getMessageQueue());
            }

            // prevState is needed to detect the transition in the next condition.
            SessionPresenter.PresentationInfo prevState = sessionState;
            sessionState = info;
            // Firmware check/download
            if (info.hasBoardConnection && prevState.boardConnecting && !info.boardConnecting && !App.getInstance().updateState.isInProgress()) {

                //get preference
                boolean enableAutoUpdate = PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean(getString(R.string.pref_key_enable_update), true);

                boolean enableFirmwareUpdate = UpdateChecker.isFirmwareUpdateEnabled(this);

                boolean wifiOnlyUpdate = PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean(getString(R.string.pref_key_wifi_only), true);

                ConnectivityManager cm =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // Counts as Wi-Fi only when the active network exists, is connected and has the
                // WIFI type.
                boolean isWiFi = activeNetwork != null && activeNetwork.isConnected() &&
                        activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

                // True only when Wi-Fi is required and missing. For example, wifiOnly=true on
                // mobile data gives true, and the firmware query below is skipped.
                boolean isWiFiNeeded = (wifiOnlyUpdate && !isWiFi);

                boolean batteryEnough = AppUtils.isBatteryEnough(App.getInstance());
                boolean capacityEnough = AppUtils.hasEnoughStorage();

                // update prerequisites: auto update is enabled; battery checking is enough; storage free checking is enough
                if(enableAutoUpdate && batteryEnough && capacityEnough){

                    DeviceInformation boardInfo = info.boardInfo;
                    if(enableFirmwareUpdate && !isWiFiNeeded){
                        // Queries firmware info for the board's formatted firmware version, model
                        // number and analog flag, using the component key mapped in
                        // COMPONENT_KEYS.
                        downloadFirmware(

                                PackedVersion.formatVersion(boardInfo.getFirmwareVersion()),
                                boardInfo.getModelNumber(),
                                boardInfo.getAnalog(),
                                ServiceRequestBuilder.COMPONENT_KEYS.get("iq_soc_system_image"));
                    }
                    else if(AppUtils.hasDownloadedUpdate() && !boardInfo.getAnalog()) // for a digital board, start the update download service in the background
                    {
                        Intent downloadUpdateIntent = new Intent(this, DownloadUpdateService.class);
                        // Points the service at the last downloaded update file, or an empty path
                        // if none is stored, and marks the file as already downloaded.
                        downloadUpdateIntent.putExtra("update_service_download_destination", PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                                .getString(App.getInstance().getString(R.string.preference_last_downloaded_update_file), ""));
                        downloadUpdateIntent.putExtra("update_service_download_already_downloaded", true);
                        startService(downloadUpdateIntent);
                        // Replaces the app-wide update state. The isInProgress guard above reads
                        // this state on later updates.
                        App.getInstance().updateState = new UpdateState(2);
                    }
                }
            }

            // Every update reaches both layouts.
            connectingLayout.onPresentationInfo(info);
            liveBoardLayout.onPresentationInfo(info);

            if (info.boardDisconnected) {
                // Logs the disconnect with the last scanned QR data parsed as a URI.
                AnalyticsEventLogger.trackDisconnect(null, StringValidator.parseUri(AppUtils.getLastScannedQrData()),
                        info.isHost, info.isAnalog);
                // Only the host shows its snapshots and ends the session with disconnect(true).
                if (info.isHost) {
                    showMessageSources(null);
                    SessionPresenter.getInstance().disconnect(true);
                }
            }
        }
    }

    /**
     * Click handler that only delegates to sendLink.
     */
    public void onSharingOptionsSendLinkClicked(View view) {
        sendLink();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        View rootView = getWindow().getDecorView();
        // Scales by the ratio of the new scale to the last applied one. For example, 1.0 to 1.3
        // gives ×1.3, and 1.3 back to 1.0 gives ×0.769, which restores the original sizes.
        scaleTextSizes(rootView, newConfig.fontScale / fontScale);
        fontScale = newConfig.fontScale;

        LiveBoardActivity instance = this;

        // Logs the new orientation and the current mode. The mode is draw when the draw-mode
        // bottom bar is visible and view otherwise.
        AnalyticsEventLogger.trackEventWithData(this, R.string.action_device_rotated,
                new Pair<Integer, Object>(R.string.label_orientation, newConfig.orientation == instance.getResources().getConfiguration().ORIENTATION_PORTRAIT ?
                        getString(R.string.label_orientation_portrait) : getString(R.string.label_orientation_landscape)),
                        new Pair<Integer, Object>(R.string.label_mode, (findViewById(R.id.live_board_bottom_bar_draw_mode).getVisibility() != View.VISIBLE ?
                                getString(R.string.label_mode_view) : getString(R.string.label_mode_draw))));
    }

    /**
     * Recursively scale the text sizes by a factor, to be used when the global font size changes.
     * The scaling multiplies any existing font sizes by the factor. This is cumulative if running
     * multiple times on the same view.
     * @param view the view to scale. Text sized will be multiplied by the factor and children scaled as well
     * @param factor The factor to multiply the font size by. This is cummulative, so to scale the size by 20% up a second time, pass 1.2f again.
     */
     private void scaleTextSizes(View view, float factor) {
    
        // Only TextViews and ViewGroups are handled. Other views are skipped. Sizes are read and
        // written in pixels, so the factor applies to the sizes already on screen.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize()*factor);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i=0; i<group.getChildCount(); i++) {
                scaleTextSizes(group.getChildAt(i), factor);
            }
        }
    }

    /**
     * Turns the launch intent into a host session, a continued host session, a guest session or
     * finish().
     */
    private void processLaunchIntent(Intent launchIntent) {
        Logger.d(TAG, "++processLaunchIntent()");

        // Called with getIntent() from onCreate. A null intent throws.
        if (launchIntent == null) {
            throw new IllegalArgumentException("A non-null intent must be provided");
        }

        // hit when we tap an NFC tag
        if (launchIntent.getAction() != null && launchIntent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
            // An NFC tap is only logged here. The data string below decides what happens next.
            AnalyticsEventLogger.trackEvent(AppContext.Holder.getInstance().context, R.string.action_nfc_connection);
        }

        String uriString = launchIntent.getDataString();

        // Data containing the board path starts a host session. Other VIEW intents join as a
        // guest.
        boolean isConnectUrl = !TextUtils.isEmpty(uriString) && uriString.contains("kappboard.com/board");
        if (isConnectUrl) {
            Logger.d(TAG, "processLaunchIntent() - create session intent");

            Bundle extras = launchIntent.getExtras();

            // The continue-session extra starts a host session from a saved snapshot path, with
            // the entry-point string resource from the extras. This happens only when no board is
            // connected yet.
            if (extras != null && extras.containsKey("com.norletor.intent.extra.LAUNCH_LBA_CONTINUE_SESSION_PATH") && !(SessionPresenter.getInstance().buildPresentationInfo().hasConnected)) {
                SessionPresenter.getInstance().newHostSessionFromSnapshot(launchIntent.getDataString(),
                        extras.getString("com.norletor.intent.extra.LAUNCH_LBA_CONTINUE_SESSION_PATH"),
                        getString(extras.getInt("com.norletor.intent.extra.CONTINUE_USER_ENTRY_POINT")));

            } else if (!SessionPresenter.getInstance().buildPresentationInfo().hasConnected) {  //ignore the intent and stay put if we are already connected to a board
                // A new host session starts only when no board is connected. An already connected
                // board keeps its session.
                SessionPresenter.getInstance().newHostSession(launchIntent.getDataString());
            }
        } else if (Intent.ACTION_VIEW.equals(launchIntent.getAction())) {
            Logger.d(TAG, "processLaunchIntent() - join session intent");
            SessionPresenter.getInstance().newGuestSession(launchIntent.getDataString(), null);
        } else {
            Logger.w(TAG, "processLaunchIntent() - unknown intent received, finishing");
            // Intents that match neither case close the activity.
            finish();
        }
        Logger.d(TAG, "--processLaunchIntent()");
    }

    public static void downloadFirmwareFrom(LiveBoardActivity activity,
            String version, long boardModel, boolean analog, String componentId) {
        activity.downloadFirmware(version,boardModel, analog, componentId);
    }

    // Requests the firmware update info for the connected board
    @SuppressWarnings("deprecation")
    private void downloadFirmware(String version, long boardModel, boolean analog, String componentId)
    {
        // The callback gets the analog flag and board model to act on the response.
        FirmwareUpdateCallback callback = new FirmwareUpdateCallback(LiveBoardActivity.this, analog, boardModel);
        ServiceRequest request = new ServiceRequest();
        UpdateInfoParser parser = new UpdateInfoParser();
        // Builds a firmware query from the board model, component id, current component version
        // and client type 0.
        parser.urlBuilder.append("/" + "firmware");
        parser.addParam("boardModel", Long.toString(boardModel));
        parser.addParam("componentId", componentId);
        parser.addParam("componentVersion",version);
        parser.addParam("clientType", Integer.valueOf(0).toString());
        WebServiceTask firmwareDownloder = new WebServiceTask(request);
        // Runs on the thread pool executor, so the request can run alongside other AsyncTasks. The
        // parser builds the request and the callback receives the result.
        firmwareDownloder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Pair<ServiceRequestBuilder, ServiceRequest.ResultListener>(parser, callback));
    }

    /**
     * Returns false and navigates nowhere when the string does not parse to a URI. The orientation
     * analytics are sent in either case.
     */
    public static boolean navigateIfValid(Activity sendingActivity, String strUri, Bundle continueSessionBundle) {
        Logger.d(TAG, "++navigateIfValid( sendingActivity: %s, pairingUri: %s", sendingActivity, strUri);
        boolean isConnectUrl = true;
        Uri uri = StringValidator.parseUri(strUri);

        AppContext appContext = AppContext.Holder.getInstance();

        Analytics.sendOrientation(appContext.context, appContext.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        if (uri != null) {
            SharedPreferences sharedPrefs = EncryptedSharedPreferences.getInstance(App.getInstance());
            // Saves the parsed URI as the last scanned QR data with commit() before starting the
            // activity.
            sharedPrefs.edit().putString(App.getInstance().getString(R.string.pref_key_last_scanned_qr_data), uri.toString()).commit();
            Intent intent = new Intent(sendingActivity, LiveBoardActivity.class);  //connect to host
            // CLEAR_TOP closes any activities above an existing LiveBoardActivity in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setData(uri);
            // The continue-session bundle becomes intent extras, which processLaunchIntent checks
            // for the snapshot path.
            if (continueSessionBundle != null) { intent.putExtras(continueSessionBundle); }
            sendingActivity.startActivity(intent);
        } else {
            isConnectUrl = false;
        }
        Logger.d(TAG, "--navigateIfValid()");
        return isConnectUrl;
    }

    /**
     * Sets restartRequested on the given instance and returns the stored value, true.
     */
    public static boolean markRestartRequested(LiveBoardActivity instance, boolean restartRequested) {
        return instance.restartRequested=true;
    }
}
