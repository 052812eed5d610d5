package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.ParcelUuid;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.WiFiDiscoveryTest;
import com.fendevio.protocol.android.BluetoothNetworkLayer;
import com.fendevio.protocol.android.BluetoothNetworkLayerBase;

import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import board.RadioRelay;
import board.SimulatedBoard;

/**
 * The board link over Bluetooth RFCOMM (Robolectric's adapter, device and socket): BluetoothNetworkLayer, TransportLayer,
 * SessionLayer. What the screens' BluetoothSessionTest does not reach: a lost link connected again, an unsupported device.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {

    /**
     * BluetoothSessionTest uses the same address.
     */
    static final String ADDRESS = "00:1B:DC:0A:42:11";
    /** The board's link, as its QR code carries it. */
    static final String LINK = new PairingAddress(AddressCodec.parse(ADDRESS)).toString();

    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    @Before
    public void boardInRange() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        // The device advertises the app's service UUID. The unsupported-device test replaces it
        // with OTHER_SERVICE_UUID.
        shadowOf(device).setUuids(new ParcelUuid[] { new ParcelUuid(BluetoothConnection2.SERVICE_UUID) });
    }

    /** Connects as the app does for a board link, collecting what the layers report. */
    private BluetoothNetworkLayer connect() {
        BluetoothNetworkLayer network = new BluetoothNetworkLayer(RuntimeEnvironment.getApplication(), "name=app", null, null);
        // Everything the layers report goes into events, in order.
        network.addListener(WiFiDiscoveryTest.reportingTo(events), false);
        assertTrue(network.isAcceptable(new PairingAddress(LINK)));
        return network;
    }

    /** The radio finds the board once the layer's inquiry scan runs. */
    private void found() throws InterruptedException {
        // Waits up to 500 x 10 ms = 5 s for the layer to start discovering, then reports the
        // device as found.
        for (int i = 0; i < 500 && !adapter.isDiscovering(); i++) Thread.sleep(10);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** The board on the other end of the RFCOMM socket the layer's connection made. */
    static void serve(BluetoothNetworkLayer network, SimulatedBoard board) throws Exception {
        // connection is private to BluetoothNetworkLayerBase, so it is read by reflection.
        Field field = BluetoothNetworkLayerBase.class.getDeclaredField("connection");
        field.setAccessible(true);
        BluetoothSocket socket = null;
        // Polls for up to 5 s until the layer's connection holds a socket. After that, socket
        // stays null.
        for (int i = 0; i < 500 && socket == null; i++, Thread.sleep(10)) {
            BluetoothConnection connection = (BluetoothConnection) field.get(network);
            socket = connection == null || connection.socket == null ? null : connection.socket.socket;
        }
        // Joins the board to both streams of the shadow socket.
        new RadioRelay(board, ADDRESS, shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
    }

    private DeviceInformation information() throws InterruptedException {
        // Returns null after 10 s with no event. An event of another type fails the cast.
        return (DeviceInformation) events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void aLostLinkIsReportedAndConnectingAgainReachesTheBoard() throws Exception {
        SimulatedBoard board = new SimulatedBoard(0, "SIM0000042", 102449401L, "Lab board");
        BluetoothNetworkLayer network = connect();
        found();
        serve(network, board);
        assertEquals("SIM0000042", information().getSerialNumber());

        board.close(); // out of range
        // "closed" is the event for the lost link.
        assertEquals("closed", events.poll(10, TimeUnit.SECONDS));

        SimulatedBoard again = new SimulatedBoard(0, "SIM0000042", 102449401L, "Lab board");
        // The same layer takes the link again, with no new layer made.
        assertTrue(network.isAcceptable(new PairingAddress(LINK)));
        found();
        serve(network, again);
        assertEquals("SIM0000042", information().getSerialNumber());
        network.applyEnabled(false);
        again.close();
    }

    @Test
    public void aDeviceOfTheBoardFamilyThatTheAppDoesNotSupportEndsInItsErrorOnce() throws Exception {
        shadowOf(device).setUuids(new ParcelUuid[] { new ParcelUuid(BluetoothNetworkLayer.OTHER_SERVICE_UUID) });
        BluetoothNetworkLayer network = connect();
        found();
        // The error 2 is reported once, and nothing more follows within a second.
        assertEquals(2, events.poll(10, TimeUnit.SECONDS));
        assertNull(events.poll(1, TimeUnit.SECONDS));
        network.applyEnabled(false);
    }
}
