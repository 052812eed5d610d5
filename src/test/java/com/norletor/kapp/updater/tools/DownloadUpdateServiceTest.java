package com.norletor.kapp.updater.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.BoardLinkTest.await;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.norletor.kapp.App;
import com.norletor.kapp.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.FirmwareService;
import unnamed.FirmwareInfo;
import unnamed.UpdateFiles;

/** The firmware file an update check offered, downloaded by DownloadUpdateService from the stand-in update service. */
@RunWith(RobolectricTestRunner.class)
public class DownloadUpdateServiceTest {
    /**
     * App.getInstance() gives the same application that Robolectric starts, so its broadcasts and
     * preferences are the ones the test checks.
     */
    private final App app = App.getInstance();
    private final FirmwareService service = new FirmwareService();
    private HttpServer server;

    @Before
    public void startTheUpdateService() throws Exception {
        // Port 0 lets the system pick a free loopback port. download() reads the chosen port back
        // from the server's address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The published file name is the last part of the URL that download() builds.
        service.register(server).publish(102567706L, "0", "2.4.1", "kapp-iq-update-2.4.1.zip", false, image());
        server.start();
    }

    @After
    public void stopTheUpdateService() {
        server.stop(0);
    }

    @Test
    public void theOfferedFileDownloadsWithProgressAndItsChecksumMatches() throws Exception {
        String path = download();
        List<Integer> progress = new ArrayList<>();
        await(() -> {
            // Each poll scans every broadcast sent so far, so the list is rebuilt from scratch
            // each time to avoid counting reports twice.
            progress.clear();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ("update_service_download_progress".equals(intent.getAction())) {
                    progress.add(intent.getIntExtra("update_service_download_progress_value", -1));
                }
            }
            return progress.contains(100);
        });
        // More than one report, with the first below 100, shows that progress came in steps and
        // not as one final report.
        assertTrue(progress.toString(), progress.size() > 1 && progress.get(0) < 100);
        // The whole file is a 40-byte header followed by the image: 40 + 300000 = 300040 bytes.
        await(() -> new File(path).length() == 40 + image().length);
        byte[] file = Files.readAllBytes(new File(path).toPath());
        // The header's first 32 bytes are the hex MD5 of everything after byte 40 (16 digest
        // bytes, two hex characters each).
        assertEquals(FirmwareService.hex(FirmwareService.md5(Arrays.copyOfRange(file, 40, file.length))),
                new String(file, 0, 32, "US-ASCII"));
        assertEquals(path, PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.preference_last_downloaded_update_file), null));
    }

    @Test
    public void aDownloadThatCannotReachTheServiceReportsTheFailure() throws Exception {
        AtomicInteger failures = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failures.incrementAndGet();
            }
        }, new IntentFilter("update_service_download_failed"));
        // With the server stopped, nothing listens on the URL's port, so the request fails.
        server.stop(0);
        String path = download();
        await(() -> failures.get() == 1);
        assertEquals(1, app.updateState.state);
        // A failed download leaves no file at the destination.
        assertFalse(new File(path).exists());
    }

    private String download() {
        return download(server.getAddress().getPort(), false);
    }

    /**
     * Starts the download of the update the service on the port offers, as FirmwareUpdateCallback does (preferring
     * Wi-Fi Direct or not); returns where the file goes.
     */
    static String download(int port, boolean wifiDirect) {
        App app = App.getInstance();
        FirmwareInfo info = new FirmwareInfo();
        info.url = "http://127.0.0.1:" + port + "/firmware/files/kapp-iq-update-2.4.1.zip";
        App.setFirmwareInfo(info);
        String path = UpdateFiles.fetchDownloadedUpdatePath();
        Intent intent = new Intent(app, DownloadUpdateService.class)
                .putExtra("update_service_download_destination", path)
                .putExtra(app.getString(R.string.widi_referable_extra), wifiDirect)
                .putExtra("extra_fw_update_file_url", info.url);
        // Flags 0 and start id 1 make this a first, ordinary start of the service.
        Robolectric.buildIntentService(DownloadUpdateService.class, intent).create().startCommand(0, 1);
        return path;
    }

    private static byte[] image() {
        byte[] image = new byte[300000];
        // The fixed seed gives the same bytes on every call, so the bytes published in setup match
        // the length used in the check.
        new Random(3).nextBytes(image);
        return image;
    }
}
