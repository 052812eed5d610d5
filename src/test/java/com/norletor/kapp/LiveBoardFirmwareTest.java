package com.norletor.kapp;

import static com.norletor.kapp.LiveBoardActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.fendevio.protocol.NewFirmwareMetadata;
import com.norletor.kapp.updater.FirmwareUpdateActivity;
import com.norletor.kapp.updater.tools.DownloadUpdateService;
import com.norletor.kapp.updater.view.FirmwareUpdateSeekBar;
import com.norletor.kapp.updater.wifidirect.FirmwareUpdateSendService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import board.FirmwareReceiver;
import board.SimulatedBoard;
import server.BoardUsageService;
import server.FirmwareService;
import unnamed.EncryptedSharedPreferences;
import unnamed.MessageType;
import unnamed.SessionPresenter;

/** The firmware update as the live board screen shows it: the offer, the upload's progress and cancel, an analog board's restart. */
@RunWith(RobolectricTestRunner.class)
public class LiveBoardFirmwareTest {
    private static final long KAPP42 = 102449401L;
    private final App app = App.getInstance();
    private final SessionPresenter presenter = SessionPresenter.getInstance();
    /**
     * New screens go first in the list, so teardown destroys the newest one first.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final FirmwareService firmware = new FirmwareService();
    private HttpServer server;
    private SimulatedBoard board;
    private LiveBoardActivity activity;

    @Before
    public void pointTheAppAtTheStandInServices() throws Exception {
        server = BoardUsageService.start(0, new BoardUsageService());
        firmware.register(server);
        EncryptedSharedPreferences.getInstance(app).edit().putBoolean(app.getString(R.string.pref_key_developer_mode_activated), true)
                .putString(app.getString(R.string.pref_key_developer_mode_subdomain), "localhost:" + server.getAddress().getPort()).commit();
    }

    @After
    public void endTheSession() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        presenter.disconnect(true);
        if (board != null) {
            board.close();
        }
        server.stop(0);
    }

    /** Opens the live board screen on the board as a scanned link does, and waits until the board is shown and synced. */
    private void openOn(SimulatedBoard board) throws Exception {
        this.board = board;
        Intent intent = new Intent(app, LiveBoardActivity.class).setData(Uri.parse(LiveBoardActivityTest.boardLink(board.getPort())));
        activity = open(LiveBoardActivity.class, intent);
        await(() -> activity.findViewById(R.id.live_board_mirroring_view).isShown()
                && activity.findViewById(R.id.live_board_draw_mode_button).isEnabled());
    }

    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        // The controller is listed before setup, so teardown still reaches it if setup throws.
        screens.add(0, screen);
        return screen.setup().get();
    }

    @Test
    public void aBoardWithOlderFirmwareGetsTheOfferWhichOpensTheRecommendation() throws Exception {
        firmware.publish(KAPP42, "0", "2.4.1", "kapp-iq-update-2.4.1.zip", false, new byte[100]).recommendation = new JSONObject(
                "{title: {en: 'Firmware 2.4.1'}, body: {en: 'Update the board over USB.'}, disconnect: false, modal: false, models: ['*']}");
        // A connected Wi-Fi network is set before the board opens, so the update check that
        // follows already sees it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        openOn(new SimulatedBoard(0, "SIM0000043", KAPP42, "Lab board").firmware(0x02030000));

        TextView offer = activity.findViewById(R.id.firmware_update_status);
        await(offer::isShown);
        assertEquals("Firmware 2.4.1", offer.getText().toString());
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/firmware/files/kapp-iq-update-2.4.1.zip",
                App.getFirmwareInfo().url); // where the download fetches the file
        activity.findViewById(R.id.notificationPannel).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(FirmwareUpdateActivity.class.getName(), page.getComponent().getClassName());
        TextView body = open(FirmwareUpdateActivity.class, page).findViewById(R.id.firmware_update_recommendation_body);
        assertEquals("Update the board over USB.", body.getText().toString());
    }

    @Test
    public void anUpdateDownloadedThenSentOverTheBoardLinkLeavesNoProgressBarOnceTheDownloadEnds() throws Exception {
        firmware.publish(KAPP42, "0", "2.4.1", "kapp-iq-update-2.4.1.zip", false, new byte[300000]);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SimulatedBoard older = new SimulatedBoard(0, "SIM0000046", KAPP42, "Lab board").firmware(0x02030000);
        older.info.setAnalog(false); // a digital board takes the zip file
        FirmwareReceiver installer = new FirmwareReceiver(older);
        openOn(older);

        Intent[] download = new Intent[1]; // no recommendation: the update check starts the download at once
        await(() -> (download[0] = shadowOf(app).getNextStartedService()) != null
                && DownloadUpdateService.class.getName().equals(download[0].getComponent().getClassName()));
        // Robolectric only records a started service, so the download is built and run here by
        // hand.
        Robolectric.buildIntentService(DownloadUpdateService.class, download[0]).create().startCommand(0, 1);
        FirmwareUpdateSeekBar progress = activity.findViewById(R.id.firmware_update_progress);
        await(() -> installer.metadata != null); // the download is over, the transfer over the board link runs
        shadowOf(Looper.getMainLooper()).idle();
        // The download must have reported 100 percent before the bar is checked to be hidden.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> "update_service_download_progress".equals(sent.getAction())
                && sent.getIntExtra("update_service_download_progress_value", 0) == 100));
        assertFalse(progress.isShown());
        assertTrue(installer.done.await(30, TimeUnit.SECONDS));
        await(() -> app.updateState.isComplete());
        assertFalse(progress.isShown());
    }

    @Test
    public void theUploadShowsItsProgressAndATapOnItCancelsTheUpload() throws Exception {
        openOn(new SimulatedBoard(0, "SIM0000044", KAPP42, "Lab board"));
        File file = new File(app.getFilesDir(), "kapp-iq-update-2.4.1.zip");
        // 16 << 20 is 16,777,216 bytes, far more than the sink's 4096-byte receive buffer, so the
        // upload is still running when it is cancelled.
        Files.write(file.toPath(), new byte[16 << 20]);
        try (ServerSocket sink = new ServerSocket()) {
            sink.setReceiveBufferSize(4096); // the board takes the file slowly
            sink.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            Intent send = new Intent(app, FirmwareUpdateSendService.class).putExtra("file_url", file.getPath())
                    .putExtra("host", "127.0.0.1").putExtra("port", Integer.toString(sink.getLocalPort()));
            FirmwareUpdateSendService service = Robolectric.buildIntentService(FirmwareUpdateSendService.class, send).create().get();
            // onHandleIntent blocks while it writes, so it is called by reflection on a thread of
            // its own.
            Thread upload = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, send)));
            upload.start();
            try (Socket link = sink.accept(); InputStream in = link.getInputStream()) {
                FirmwareUpdateSeekBar progress = activity.findViewById(R.id.firmware_update_progress);
                await(progress::isShown);
                assertEquals(activity.getString(R.string.firmware_update_sending),
                        ((TextView) progress.findViewById(R.id.firmware_update_download_progress_title)).getText().toString());
                progress.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                long received = 0;
                // Reads until end of stream; fewer bytes than the file holds shows the cancel cut
                // the upload short.
                for (int n; (n = in.read(new byte[65536])) >= 0; received += n) { }
                assertTrue(received + " bytes", received < file.length());
            }
            // Waits at most 10 seconds for the upload thread to end.
            upload.join(10000);
            await(() -> app.getString(R.string.retry_firmware_update).equals(ShadowToast.getTextOfLatestToast()));
            shadowOf(Looper.getMainLooper()).idle(); // progress sent before the cancel took hold is shown no longer
            assertFalse(activity.findViewById(R.id.firmware_update_progress).isShown());
            assertFalse(app.updateState.isComplete());
        }
    }

    @Test
    public void anAnalogBoardWithNewFirmwareIsRestartedOnDisconnectAndTheStartScreenSaysItIsUpdating() throws Exception {
        SimulatedBoard analog = new SimulatedBoard(0, "SIM0000045", KAPP42, "Analog board");
        analog.info.setAnalog(true);
        openOn(analog);
        // The analog board reports the new firmware itself, over the board link.
        analog.send(new NewFirmwareMetadata().setVersion(0x01020003).setLength(1000));
        await(() -> app.updateState.isComplete());

        activity.findViewById(R.id.disconnect_button).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.disconnect_firmware_update_notification_text), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A DEVICE_RESET must reach the board once the prompt is confirmed.
        await(() -> analog.received.stream().anyMatch(message -> message.isType(MessageType.DEVICE_RESET)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(activity::isFinishing);

        // A start screen opened after this end must show the dialog saying the board is updating.
        open(MainActivity.class, new Intent(app, MainActivity.class));
        AlertDialog updating = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dcb_updating_dialog_text), shadowOf(updating).getMessage().toString());
    }
}
