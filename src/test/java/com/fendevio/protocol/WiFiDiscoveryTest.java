package com.fendevio.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import board.RadioRelay;
import board.SimulatedBoard;
import unnamed.AddressCodec;
import unnamed.ClientTask;
import unnamed.NetworkLayer;
import unnamed.PairingAddress;

/** Finding a board by Wi-Fi discovery and connecting to it over UDP: WiFiNetworkLayer, TransportLayer, SessionLayer. */
public class WiFiDiscoveryTest {

    /**
     * A blocking queue, so the test can wait with a timeout for what the network layer's threads
     * report.
     */
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();

    /** What the layers report, as the app hears it: a board's device information, "closed" for a dropped connection, an error's code. */
    public static NetworkLayer.ListenerAdapter reportingTo(Queue<Object> events) {
        return new NetworkLayer.ListenerAdapter() {
            @Override
            public void onStopped(SessionLayer session) { // a session was made for the connection
                session.addListener(new SessionLayer.SessionListenerAdapter() {
                    @Override
                    public void onDeviceInformation(SessionLayer session, DeviceInformation information) {
                        events.add(information);
                    }
                }, false);
            }

            @Override
            public void onStarted(NetworkLayer device, SessionLayer session) { // the connection was dropped
                events.add("closed");
            }

            @Override
            public void onError(NetworkLayer device, int code) {
                events.add(code);
            }
        };
    }

    /**
     * Discovery for the board of a link, set up as startDiscovery() does it but listening on a loopback port: joining
     * the multicast group is left out, and the announcements are sent to that port.
     */
    private MulticastSocket discover(WiFiNetworkLayer network, PairingAddress link) throws Exception {
        network.addListener(reportingTo(events), false);
        // Port 0 lets the system pick a free loopback port; with no group joined, only datagrams
        // sent to this port arrive.
        MulticastSocket socket = new MulticastSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        // Field names and values alternate; each name must match a field declared in
        // WiFiNetworkLayer, or getDeclaredField throws NoSuchFieldException.
        Object[] fields = { "macAddress", link.toEui(), "connectedAddress", link, "discoverySocket", socket,
                "connections", new TreeMap<>(), "staleConnections", new TreeMap<>() };
        for (int i = 0; i < fields.length; i += 2) {
            Field field = WiFiNetworkLayer.class.getDeclaredField((String) fields[i]);
            field.setAccessible(true);
            field.set(network, fields[i + 1]);
        }
        // The client task runs on its own thread, so the test can send announcements while it
        // listens.
        new Thread(new ClientTask(network)).start();
        return socket;
    }

    @Test
    public void theLinksBoardIsFoundByItsAnnouncementAndConnectedToOverUdp() throws Exception {
        // Both boards share a model and differ in serial and radio address; the link names
        // 00:1B:DC:0A:42:11, which matches only the second board.
        SimulatedBoard other = new SimulatedBoard(0, "SIM0000007", 102449401L, "Other board");
        RadioRelay otherRadio = new RadioRelay(other, "00:1B:DC:0A:42:12");
        SimulatedBoard board = new SimulatedBoard(0, "SIM0000042", 102449401L, "Lab board");
        RadioRelay radio = new RadioRelay(board, "00:1B:DC:0A:42:11");
        WiFiNetworkLayer network = new WiFiNetworkLayer("name=app");
        MulticastSocket discovery = discover(network, new PairingAddress(AddressCodec.parse("00:1B:DC:0A:42:11")));

        // Another board's announcement is passed over; the link's board is connected to
        try (DatagramSocket air = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The other board's announcement goes first, so a layer that took the first one heard
            // would report SIM0000007 and fail the check below.
            for (byte[] announcement : new byte[][] { otherRadio.announcement(), radio.announcement() }) {
                air.send(new DatagramPacket(announcement, announcement.length, discovery.getLocalSocketAddress()));
            }
        }
        // poll gives null after 10 seconds, and the call on it then throws, which fails the test.
        assertEquals("SIM0000042", ((DeviceInformation) events.poll(10, TimeUnit.SECONDS)).getSerialNumber());

        network.applyEnabled(true);
        // The board's closed latch must count down within 10 seconds after the layer is enabled.
        assertTrue(board.closed.await(10, TimeUnit.SECONDS));
        network.applyEnabled(false);
        other.close();
    }
}
