package com.norletor.kapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import board.SimulatedBoard;
import server.BoardUsageService;
import unnamed.EncryptedSharedPreferences;
import unnamed.IdentifierParser;
import unnamed.Session;
import unnamed.SessionPresenter;
import unnamed.ViewerUrls;

/** The live board screen against the simulated board: connecting, the board's state, the bar, problems and the end. */
@RunWith(RobolectricTestRunner.class)
public class LiveBoardActivityTest {
    /**
     * The presenter is a singleton that outlives each test's activity, so endTheSession
     * disconnects it.
     */
    private final SessionPresenter presenter = SessionPresenter.getInstance();
    private HttpServer server;
    private SimulatedBoard board;
    private LiveBoardActivity activity;
    private ActivityController<LiveBoardActivity> screen;

    @Before
    public void pointTheAppAtTheStandInService() throws Exception {
        server = startUsageService();
    }

    /** Starts the stand-in board usage service and points the app's services at it (the caller stops it). */
    public static HttpServer startUsageService() throws IOException {
        HttpServer server = BoardUsageService.start(0, new BoardUsageService());
        EncryptedSharedPreferences.getInstance(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_developer_mode_subdomain", "localhost:" + server.getAddress().getPort()).commit();
        return server;
    }

    @After
    public void endTheSession() {
        // Every test calls open, which sets screen before this runs.
        screen.pause().stop().destroy(); // the screen stops listening to the presenter
        presenter.disconnect(true);
        if (board != null) {
            board.close();
        }
        server.stop(0);
    }

    /** The link a board's QR code carries for a board at 127.0.0.1:port. */
    public static String boardLink(int port) {
        return "https://kappboard.com/board/" + IdentifierParser.format(1L << 48 | 0x7f000001L << 16 | port, 53);
    }

    /** Opens the screen on the simulated board as a scanned link does, and waits until the board is shown. */
    private void openOnTheBoard() throws Exception {
        board = new SimulatedBoard(0, "SIM0000042", 102449401L, "Lab board");
        activity = open(boardLink(board.getPort()));
        // The board counts as shown only once the mirroring view is visible and the draw mode
        // button is enabled.
        await(() -> activity.findViewById(R.id.live_board_mirroring_view).isShown()
                && activity.findViewById(R.id.live_board_draw_mode_button).isEnabled());
    }

    private LiveBoardActivity open(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveBoardActivity.class).setData(Uri.parse(link));
        screen = Robolectric.buildActivity(LiveBoardActivity.class, intent).setup();
        return screen.get();
    }

    /** A tap on a bottom-bar button (the badge's image takes the touch). */
    private void tap(int badgedButtonId) {
        // The click goes to the image inside the badged button, which is the view that takes the
        // touch.
        activity.findViewById(badgedButtonId).findViewById(R.id.image_button_badged_image).performClick();
        idle();
    }

    @Test
    public void whileConnectingTheHelpLinkAppearsAndCancelEndsTheSession() throws Exception {
        // With a backlog of 1 and accept never called, the socket answers nothing, so the screen
        // stays on the connecting pane.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            activity = open(boardLink(silent.getLocalPort())); // a board that answers nothing
            View connecting = activity.findViewById(R.id.connecting_pane_cancel);
            View help = activity.findViewById(R.id.connecting_pane_help_panel);
            assertTrue(connecting.isShown());
            // Five seconds of looper time, not of wall time, bring up the help panel.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue(help.isShown());

            activity.findViewById(R.id.connecting_pane_help_link).performClick();
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(HTMLActivity.class.getName(), page.getComponent().getClassName());
            // The help URL is carried inside the intent, so it is looked for in its encoded form
            // within the intent's URI.
            assertTrue(page.toUri(0).contains(Uri.encode(ViewerUrls.getHelpUri("connection_taking_too_long", null, null).toString())));

            connecting.performClick();
            idle();
            assertTrue(activity.isFinishing());
            // Cancel must finish the screen and also drop the presenter's board connection.
            assertFalse(presenter.buildPresentationInfo().hasBoardConnection);
        }
    }

    @Test
    public void renamingTheSessionKeepsTheNewNameForTheSavedSession() throws Exception {
        openOnTheBoard();
        TextView name = activity.findViewById(R.id.live_board_session_name);
        assertEquals(presenter.hostSession.getName(), name.getText().toString());
        name.requestFocus();
        name.setText("Budget review");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertFalse(name.isFocused()); // Done hands the focus on, not back to the name
        assertEquals("Budget review", presenter.hostSession.getName());
        assertEquals("Budget review", Session.load(new File(presenter.hostSession.getPath())).name);

        name.requestFocus();
        // The spaces around the name are trimmed in the field, in the presenter and in the saved
        // session alike.
        name.setText("  Planning  ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("Planning", name.getText().toString());
        assertEquals("Planning", presenter.hostSession.getName());
        assertEquals("Planning", Session.load(new File(presenter.hostSession.getPath())).name);
    }

    @Test
    public void theSnapshotButtonSavesTheBoardAndTheGalleryButtonOpensThisSessionsSnapshots() throws Exception {
        openOnTheBoard();
        for (int id : new int[] {R.id.live_board_share_session_button, R.id.live_board_take_snapshot_button, R.id.live_board_snapshot_gallery_button}) {
            View button = activity.findViewById(id);
            int[] at = new int[2];
            button.getLocationInWindow(at);
            // Each button's right edge has to lie within the window's width.
            assertTrue(at[0] + button.getWidth() <= activity.getWindow().getDecorView().getWidth()); // the whole bar on screen
        }
        TextView badge = activity.findViewById(R.id.live_board_snapshot_gallery_button).findViewById(R.id.image_button_badged_text);
        tap(R.id.live_board_take_snapshot_button);
        // The snapshot count and the badge update asynchronously, so the test waits for both.
        await(() -> presenter.buildPresentationInfo().snapshotCount == 1 && "1".equals(badge.getText().toString()));

        tap(R.id.live_board_snapshot_gallery_button);
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveBoardSnapshotsActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(presenter.hostSession.getPath(), gallery.getStringExtra(GalleryActivity.EXTRA_SESSION_PATH));
    }

    @Test
    public void theOverflowExportsTheBoardAsAnImage() throws Exception {
        openOnTheBoard();
        activity.findViewById(R.id.live_board_export_button).performClick();
        TextView exportImage = activity.findViewById(R.id.popup_export_image_button);
        assertTrue(exportImage.isShown());
        assertEquals(activity.getString(R.string.export_image), exportImage.getText().toString());
        exportImage.performClick();
        // The popup closes on the click, before the chooser appears.
        assertFalse(exportImage.isShown());
        Intent[] chooser = new Intent[1];
        // The array cell lets the lambda hand back the intent it found, since a lambda can only
        // capture effectively final locals.
        await(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
    }

    @Test
    public void aBoardProblemShowsItsBannerWithTheHelpLink() throws Exception {
        openOnTheBoard();
        TextView banner = activity.findViewById(R.id.board_status_text);
        assertEquals(activity.getString(R.string.connected), banner.getText().toString());
        board.sendStatus(49150, 0, 0); // a board that needs cleaning
        View popup = activity.findViewById(R.id.board_status_popup);
        await(() -> banner.getText().toString().startsWith(activity.getString(R.string.board_needs_cleaning)) && popup.isShown());
        assertTrue(banner.getText().toString().contains(activity.getString(R.string.connecting_pane_help_button_text)));
    }

    @Test
    public void aLostBoardShowsTheReconnectDialogAndRetryReconnects() throws Exception {
        // Automatic reconnect is switched off before the screen opens, so losing the board brings
        // up the dialog instead.
        EncryptedSharedPreferences.getInstance(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_key_enable_auto_reconnect), false).commit();
        openOnTheBoard();
        int port = board.getPort();
        board.close();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.retry), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // The new board takes the old port, so Retry reaches it through the same link.
        board = new SimulatedBoard(port, "SIM0000042", 102449401L, "Lab board");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Messages arriving at the new board show that the app really reconnected, not just that
        // the problem cleared.
        await(() -> board.received.size() > 0 && presenter.buildPresentationInfo().boardConnectionProblem == null
                && !presenter.buildPresentationInfo().boardConnecting);
        assertFalse(dialog.isShowing());
        assertTrue(activity.findViewById(R.id.live_board_mirroring_view).isShown());
    }

    @Test
    public void aLostBoardThatComesBackReconnectsByItselfWithNoDialog() throws Exception {
        openOnTheBoard(); // automatic reconnect is on by default
        int port = board.getPort();
        board.close();
        // Restarted at once on the same port, so automatic reconnect finds it before any dialog is
        // needed.
        board = new SimulatedBoard(port, "SIM0000042", 102449401L, "Lab board");
        await(() -> board.received.size() > 0 && presenter.buildPresentationInfo().boardConnectionProblem == null
                && !presenter.buildPresentationInfo().boardConnecting);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void endingTheSessionDisconnectsAndReturnsToTheStart() throws Exception {
        openOnTheBoard();
        // The session service is started when the board is opened; the end must stop it again.
        assertEquals(SessionService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        activity.findViewById(R.id.disconnect_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.disconnect_from_capture_board_body_text_without_viewers),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(board.closed.await(10, TimeUnit.SECONDS));
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());

        // opened again from the recent apps after this clean end: the start screen instead
        Intent recent = new Intent(activity.getIntent()).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        // Only create runs before destroy, so the redirect to the start screen must happen while
        // the activity is being created.
        LiveBoardActivity again = Robolectric.buildActivity(LiveBoardActivity.class, recent).create().destroy().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock going on, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Twenty seconds of wall time in all; each round advances the looper clock by 100 ms and
        // sleeps 20 ms so background threads can move on.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
