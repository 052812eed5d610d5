package com.norletor.kapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norletor.kapp.liveboard.ConnectingLayout;
import com.norletor.kapp.liveboard.LiveBoardLayout;
import com.norletor.kapp.qrscanner.ScanBaseActivity;
import com.norletor.kapp.ui.QROverlay;
import com.norletor.kapp.uisettings.SettingsActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import board.SimulatedBoard;
import unnamed.EncryptedSharedPreferences;
import unnamed.DecodeHandler;
import unnamed.DeviceModel;
import unnamed.QrFrames;
import unnamed.SessionPresenter;

/** The start screen: the scanner with its menu, the tutorial on first start, a scanned board link opening the board. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Intent launcher() {
        // The same intent a home-screen icon starts.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Starts MainActivity from the launcher intent, its preview surface created (camera open, decoding). */
    private static MainActivity start() {
        // setup() runs create, start, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        MainActivity activity = controller.get();
        SurfaceView preview = (SurfaceView) activity.findViewById(R.id.preview_view);
        // Robolectric creates no surface, so the callback is called by hand to open the camera and
        // start decoding.
        activity.surfaceCreated(preview.getHolder());
        return activity;
    }

    /** The menu the action bar gets from the screen. */
    private static Menu menuOf(MainActivity activity) {
        Menu menu = new RoboMenu(activity);
        // onCreateOptionsMenu must return true for the menu to be shown.
        assertTrue(activity.onCreateOptionsMenu(menu));
        return menu;
    }

    /** Shows a scanner's camera a frame holding text; the activity it starts, if any. */
    public static Intent scan(ScanBaseActivity activity, String text) throws Exception {
        DecodeHandler handler = activity.handler;
        // Feeds one preview frame. The loop below waits up to 500 × 10 ms = 5 s for decoding to
        // leave PREVIEW. Ignored text keeps it in PREVIEW, so that wait runs in full and null is
        // returned.
        shadowOf(QrFrames.cameraOf(handler.cameraManager)).invokePreviewCallback(QrFrames.frame(text));
        for (int i = 0; i < 500 && handler.state == DecodeHandler.State.PREVIEW; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    private static View ancestor(View view, Class<?> type) {
        // Assumes the view has such an ancestor; past the root the cast or the call fails.
        while (!type.isInstance(view)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void markTutorialSeen() {
        // Runs the tutorial's first-start check on a throwaway activity and drops the intent it
        // starts, so the next start() treats the tutorial as seen.
        android.app.Activity any = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        TutorialActivity.autoRunIfNeeded(any);
        shadowOf(any).getNextStartedActivity();
    }

    @Test
    public void startShowsPreviewOverlayMenuAndTheTutorialOnlyOnce() {
        MainActivity activity = start();
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.preview_view).getParent();
        // The overlay is the last child, so it is drawn over the preview.
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof QROverlay);
        assertTrue(activity.handler.cameraManager.isOpen());
        Menu menu = menuOf(activity);
        assertEquals(activity.getString(R.string.library), menu.findItem(R.id.qr_code_scanner_library).getTitle().toString());
        assertEquals(activity.getString(R.string.help), menu.findItem(R.id.qr_code_scanner_help).getTitle().toString());
        assertEquals(activity.getString(R.string.settings), menu.findItem(R.id.qr_code_scanner_settings).getTitle().toString());
        assertNull(menu.findItem(R.id.qr_code_scanner_quick_connect)); // nothing scanned yet
        assertEquals(TutorialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A second start must not launch the tutorial again.
        MainActivity again = start();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void relaunchFromTheIconWhileRunningFinishes() {
        Intent intent = launcher().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT marks a relaunch while the task runs. The activity must
        // be finishing after create() alone.
        assertTrue(Robolectric.buildActivity(MainActivity.class, intent).create().get().isFinishing());
    }

    @Test
    public void aScannedBoardLinkOpensTheBoardShowingConnectingThenItsNameAndStatus() throws Exception {
        markTutorialSeen();
        HttpServer usage = LiveBoardActivityTest.startUsageService();
        SimulatedBoard board = new SimulatedBoard(0, "SIM0000001", DeviceModel.MODELS[0].firmwareCode, "Simulated board")
                .secure(null); // the link is secured and encrypted
        try {
            String link = LiveBoardActivityTest.boardLink(board.getPort());
            MainActivity activity = start();
            Intent started = scan(activity, link);
            assertEquals(LiveBoardActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(link, started.getDataString());
            assertEquals(link, unnamed.AppUtils.getLastScannedQrData());

            // Only create() at first, so the connecting pane can be checked before the screen
            // starts.
            ActivityController<LiveBoardActivity> screen = Robolectric.buildActivity(LiveBoardActivity.class, started).create();
            LiveBoardActivity live = screen.get();
            View connecting = ancestor(live.findViewById(R.id.connecting_pane_label), ConnectingLayout.class);
            View shown = ancestor(live.findViewById(R.id.live_board_mirroring_view), LiveBoardLayout.class);
            assertEquals(View.VISIBLE, connecting.getVisibility());
            assertEquals(View.GONE, shown.getVisibility());
            screen.start().resume().visible();
            TextView name = live.findViewById(R.id.live_board_session_name);
            TextView status = live.findViewById(R.id.board_status_text);
            // Polls up to 500 × 10 ms = 5 s for the board's name to show.
            for (int i = 0; i < 500 && !name.isShown(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(View.GONE, connecting.getVisibility());
            assertEquals(View.VISIBLE, shown.getVisibility());
            assertEquals(SessionPresenter.getInstance().hostSession.getName(), name.getText().toString());
            assertEquals(live.getString(R.string.connected), status.getText().toString());
            screen.pause().stop().destroy();
        } finally {
            // The presenter is a singleton shared with later tests, so it is disconnected even
            // when an assertion fails.
            SessionPresenter.getInstance().disconnect(true);
            board.close();
            usage.stop(0);
        }
    }

    @Test
    public void scanningOtherTextOrAForeignLinkStartsNothingAndScanningGoesOn() throws Exception {
        markTutorialSeen();
        String board = "https://kappboard.com/board/12345678";
        // A saved board link is set first so the test can check that ignored scans leave it in
        // place.
        EncryptedSharedPreferences.getInstance(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.pref_key_last_scanned_qr_data), board).commit();
        MainActivity activity = start();
        assertNull(scan(activity, "just some text"));
        assertEquals(DecodeHandler.State.PREVIEW, activity.handler.state);
        assertNull(scan(activity, "https://example.org/menu")); // a web link, not a board's
        assertEquals(DecodeHandler.State.PREVIEW, activity.handler.state);
        assertEquals(board, unnamed.AppUtils.getLastScannedQrData()); // quick connect still points at the board
    }

    @Test
    public void quickConnectReconnectsToTheLastScannedCode() {
        markTutorialSeen();
        String link = "https://kappboard.com/board/12345678";
        // Developer mode and its keep-between-restarts flag are set with the saved link; the quick
        // connect entry is expected with these.
        EncryptedSharedPreferences.getInstance(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.pref_key_last_scanned_qr_data), link)
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_key_developer_mode_saves_between_restarts), true)
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_key_developer_mode_activated), true)
                .commit();
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.quick_connect), menuOf(activity).findItem(R.id.qr_code_scanner_quick_connect).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.qr_code_scanner_quick_connect);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveBoardActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(link, started.getDataString());
    }

    @Test
    public void eachMenuEntryOpensItsScreen() {
        markTutorialSeen();
        MainActivity activity = start();
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.qr_code_scanner_library)));
        assertEquals(LibraryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.qr_code_scanner_help)));
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HTMLActivity.class.getName(), help.getComponent().getClassName());
        HTMLActivity html = Robolectric.buildActivity(HTMLActivity.class, help).setup().get();
        assertEquals(unnamed.ViewerUrls.getHelpUri(null, null, null).toString(),
                shadowOf((android.webkit.WebView) html.findViewById(R.id.html_web_view)).getLastLoadedUrl());

        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.qr_code_scanner_settings)));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheScreenStopsDecodingAndClosesTheCamera() throws Exception {
        markTutorialSeen();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        MainActivity activity = controller.get();
        activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.preview_view)).getHolder());
        DecodeHandler handler = activity.handler;
        // pause() alone must stop the decode thread, close the camera and clear the handler.
        controller.pause();
        assertFalse(handler.decodeThread.isAlive());
        assertFalse(handler.cameraManager.isOpen());
        assertNull(((ScanBaseActivity) activity).handler);
    }
}
