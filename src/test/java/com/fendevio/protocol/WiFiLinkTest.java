package com.fendevio.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import board.SimulatedBoard;
import unnamed.NetworkLayer;
import unnamed.PairingAddress;

/** The board link's lower layers over Wi-Fi's direct TCP path: WiFiNetworkLayer, TransportLayer, SessionLayer. */
public class WiFiLinkTest {

    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();

    /** Connects as the app does for an "IPv4:port" board address, collecting what the layers report. */
    private WiFiNetworkLayer connect(int port) {
        WiFiNetworkLayer network = new WiFiNetworkLayer("name=app");
        network.addListener(new NetworkLayer.ListenerAdapter() {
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
        }, false);
        assertTrue(network.isAcceptable(new PairingAddress("127.0.0.1:" + port)));
        return network;
    }

    @Test
    public void handshakeBringsTheBoardsIdentityAndDisconnectClosesBothEnds() throws Exception {
        SimulatedBoard board = new SimulatedBoard(0, "SIM0000042", 102449401L, "Lab board");
        WiFiNetworkLayer network = connect(board.getPort());

        DeviceInformation information = (DeviceInformation) events.poll(10, TimeUnit.SECONDS);
        assertEquals("SIM0000042", information.getSerialNumber());
        assertEquals(102449401L, information.getModelNumber());
        assertEquals("Lab board", information.getFriendlyName());

        network.applyEnabled(true);
        assertEquals("closed", events.poll(10, TimeUnit.SECONDS));
        assertTrue(board.closed.await(10, TimeUnit.SECONDS));
        network.applyEnabled(false);
    }

    @Test
    public void aPortThatDoesNotAnswerEndsInTheConnectionError() throws Exception {
        int port;
        try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = unused.getLocalPort();
        }
        WiFiNetworkLayer network = connect(port);
        assertEquals(1, events.poll(10, TimeUnit.SECONDS));
        network.applyEnabled(false);
    }
}
