package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.util.Pair;

import com.norletor.kapp.App;
import com.norletor.kapp.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.FirmwareService;

/**
 * The update check LiveBoardActivity makes for a connected board, against the stand-in update service: the answers
 * that offer nothing. (An older board's offer is LiveBoardFirmwareTest's, from the screen.)
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareCheckTest {
    private static final long KAPP_IQ = 102567706L;
    private final App app = App.getInstance();
    private final List<Object> answers = new ArrayList<>();
    private HttpServer server;

    @Before
    public void pointTheAppAtTheStandInService() throws Exception {
        // Port 0 takes any free loopback port; the app is then pointed at whichever one was
        // chosen.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The offer for this board model is published before the server starts taking requests.
        new FirmwareService().register(server).publish(KAPP_IQ, "0", "2.4.1", "kapp-iq-update-2.4.1.zip", true, new byte[1000]);
        server.start();
        // developer mode with the service's address as its server
        EncryptedSharedPreferences.getInstance(app).edit().putBoolean(app.getString(R.string.pref_key_developer_mode_activated), true)
                .putString(app.getString(R.string.pref_key_developer_mode_subdomain), "127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    @After
    public void stopTheService() {
        server.stop(0);
    }

    @Test
    public void anUpToDateBoardIsOfferedNothingAndAFailedCheckIsReportedOnce() throws Exception {
        // An up-to-date board: the service answers 204 and offers nothing.
        check(0x02040001);
        assertEquals(1, answers.size()); // "no update" (204) is reported once, as an error
        assertTrue(answers.get(0) instanceof String);

        answers.clear();
        // With the service stopped the request cannot connect, and that too must end in exactly
        // one error.
        server.stop(0);
        // A lower version than the first check's, so nothing is offered only because the service
        // is out of reach.
        check(0x02030000);
        assertEquals(1, answers.size()); // so is a service out of reach
        assertTrue(answers.get(0) instanceof String);
    }

    /** Asks as LiveBoardActivity.downloadFirmware asks for a board with the given firmware, and waits for the answer. */
    private void check(int firmware) throws InterruptedException {
        UpdateInfoParser parser = new UpdateInfoParser();
        parser.urlBuilder.append("/firmware");
        parser.addParam("boardModel", Long.toString(KAPP_IQ));
        parser.addParam("componentId", ServiceRequestBuilder.COMPONENT_KEYS.get("iq_soc_system_image"));
        parser.addParam("componentVersion", PackedVersion.formatVersion(firmware));
        parser.addParam("clientType", "0");
        // The task's answer is posted to the main looper, which the loop below idles until
        // something arrives.
        new WebServiceTask(new ServiceRequest()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new Pair<ServiceRequestBuilder, ServiceRequest.ResultListener>(parser, new ServiceRequest.ResultListener() {
                    public void onSuccess(UpdateInfo updateInfo) { answers.add(updateInfo); }
                    public void onError(String error) { answers.add(error); }
                }));
        // Polls every 20 ms for up to 10 s; past the deadline the test fails with "no answer".
        for (long deadline = System.currentTimeMillis() + 10000; answers.isEmpty(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no answer", System.currentTimeMillis() < deadline);
        }
        // A short wait and a last idle let a second answer arrive, so the tests' count of one also
        // rules out a double report.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
