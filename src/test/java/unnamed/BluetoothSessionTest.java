package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.BluetoothLinkTest.ADDRESS;
import static unnamed.BluetoothLinkTest.LINK;
import static unnamed.BoardLinkTest.await;
import static unnamed.BoardLinkTest.awaitInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelUuid;
import android.preference.Preference;
import android.widget.EditText;

import com.fendevio.protocol.android.BluetoothNetworkLayer;
import com.norletor.kapp.LiveBoardActivity;
import com.norletor.kapp.R;
import com.norletor.kapp.uisettings.AdvancedSettingsActivity;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import board.SimulatedBoard;
import server.BoardUsageService;

/** A board reached over Bluetooth from the app's screens: by a typed board id, and with Bluetooth off at first. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSessionTest {
    private final SessionPresenter presenter = SessionPresenter.getInstance();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private HttpServer server;
    private SimulatedBoard board;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    @Before
    public void boardInRangeAndTheCloudStandIn() throws Exception {
        server = BoardUsageService.start(0, new BoardUsageService());
        SessionManager.SessionManagerHolder.getInstance().prefs.edit()
                .putString("pref_developer_mode_subdomain", "localhost:" + server.getAddress().getPort()).commit();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setUuids(new ParcelUuid[] { new ParcelUuid(BluetoothConnection2.SERVICE_UUID) });
        // The board is joined to a socket only in found(), after the app's scan.
        board = new SimulatedBoard(0, "SIM0000042", 102449401L, "Lab board");
    }

    @After
    public void endTheSession() {
        // Screens are torn down before the session disconnects and the board closes.
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
        presenter.disconnect(true);
        board.close();
        server.stop(0);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    @Test
    public void aTypedBoardIdConnectsAsTheBoardsLinkDoes() throws Exception {
        AdvancedSettingsActivity settings = open(AdvancedSettingsActivity.class, null);
        AdvancedSettingsActivity.AdvancedSettingsHost host =
                (AdvancedSettingsActivity.AdvancedSettingsHost) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference connectManually = host.findPreference(settings.getString(R.string.pref_key_connect_manually));
        connectManually.getOnPreferenceClickListener().onPreferenceClick(connectManually);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.connect_manually_text_entry_field)).setText(new PairingAddress(LINK).toIdentifierString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Confirming starts an activity with the link as its data, and that link resolves to
        // LiveBoardActivity.
        Intent link = shadowOf(settings).getNextStartedActivity();
        assertEquals(Uri.parse(LINK), link.getData());
        assertEquals(LiveBoardActivity.class.getName(), settings.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Robolectric records the start without launching anything, so the screen is opened here.
        open(LiveBoardActivity.class, link);
        found();
        assertEquals("SIM0000042", awaitInfo(i -> i.boardInfo != null).boardInfo.getSerialNumber());
    }

    @Test
    public void withBluetoothOffTheEnableDialogTurnsItOnAndConnects() throws Exception {
        // With Bluetooth off before the screen opens, connecting stops at BLUETOOTH_NOT_ENABLED.
        shadowOf(adapter).setEnabled(false);
        LiveBoardActivity screen = open(LiveBoardActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        assertEquals(SessionPresenter.BoardError.BLUETOOTH_NOT_ENABLED, awaitInfo(i -> i.boardConnectionProblem != null).boardConnectionProblem);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.enable), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Clicking Enable turns the adapter on, and the scan runs after that.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(adapter::isEnabled);
        found();
        assertEquals("SIM0000042", awaitInfo(i -> i.boardInfo != null).boardInfo.getSerialNumber());
    }

    /** The radio finds the board once the app's inquiry scan runs; the board answers on the RFCOMM socket the app makes. */
    private void found() throws Exception {
        await(adapter::isDiscovering);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The board connection keeps its network layer in a private field, read by reflection.
        Field network = BoardConnection.class.getDeclaredField("network");
        network.setAccessible(true);
        // serve waits for that layer's RFCOMM socket, then puts the board behind it.
        BluetoothLinkTest.serve((BluetoothNetworkLayer) network.get(presenter.hostSession.boardConnection), board);
    }
}
