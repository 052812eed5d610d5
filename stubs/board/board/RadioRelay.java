package board;

import com.fendevio.protocol.DeviceInformation;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;

import unnamed.AddressCodec;
import unnamed.ByteUtils;
import unnamed.Message2;
import unnamed.Packet;

/**
 * Stands in for a board's radios: carries the 100-byte packets of a Bluetooth RFCOMM link (the streams of the app's
 * socket, as Robolectric's shadow hands them over) or of Wi-Fi UDP on a loopback port to and from a
 * {@link SimulatedBoard}'s TCP port; and makes the board's Wi-Fi discovery announcement.
 */
public final class RadioRelay {
    private static final int PACKET = 100;
    private final Socket board;
    private final DatagramSocket udp;
    private volatile SocketAddress app;
    private final DeviceInformation info;

    /**
     * Bluetooth: the board, at the given Bluetooth address, reads what the app writes to its socket; what the board
     * sends, the app reads.
     */
    public RadioRelay(SimulatedBoard board, String bluetoothAddress, InputStream fromApp, OutputStream toApp) throws IOException {
        this.board = connect(board, bluetoothAddress);
        info = board.info;
        udp = null;
        start(() -> copy(fromApp, this.board.getOutputStream()), toApp);
        start(() -> copy(this.board.getInputStream(), toApp), toApp);
    }

    /**
     * Wi-Fi: the board, at the given Bluetooth address, takes one packet a datagram on a loopback UDP port and answers to
     * where the app's came from; its {@link #announcement} gives that port.
     */
    public RadioRelay(SimulatedBoard board, String bluetoothAddress) throws IOException {
        this.board = connect(board, bluetoothAddress);
        info = board.info;
        udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        ByteUtils.writeInt(getPort(), info.data, info.getPayloadOffset() + 73, 2);
        System.arraycopy(InetAddress.getLoopbackAddress().getAddress(), 0, info.data, info.getPayloadOffset() + 75, 4);
        start(() -> {
            DatagramPacket datagram = new DatagramPacket(new byte[PACKET], PACKET);
            while (true) {
                udp.receive(datagram);
                app = datagram.getSocketAddress();
                this.board.getOutputStream().write(datagram.getData(), 0, datagram.getLength());
            }
        }, udp);
        start(() -> {
            DataInputStream in = new DataInputStream(this.board.getInputStream());
            byte[] packet = new byte[PACKET];
            while (true) {
                in.readFully(packet);
                udp.send(new DatagramPacket(packet, PACKET, app));
            }
        }, udp);
    }

    public int getPort() {
        return udp.getLocalPort();
    }

    /** The announcement a board sends on Wi-Fi, as WiFiNetworkLayer.start() makes it: the board's DEVICE_INFORMATION. */
    public byte[] announcement() {
        ArrayDeque<Message2> queue = new ArrayDeque<>();
        queue.add(info);
        Packet packet = new Packet(PACKET);
        Message2.drainInto(queue, packet.data, packet.getPayloadOffset(), packet.data.length, new ArrayList<>());
        packet.updateChecksum();
        return packet.data;
    }

    /** Gives the board its Bluetooth address (a board answers only requests for its own) and connects to its port. */
    private static Socket connect(SimulatedBoard board, String bluetoothAddress) throws IOException {
        ByteUtils.writeLong(AddressCodec.parse(bluetoothAddress).toLong(), board.info.data, board.info.getPayloadOffset() + 61, 6);
        return new Socket(InetAddress.getLoopbackAddress(), board.getPort());
    }

    private interface Loop {
        void run() throws IOException;
    }

    /** Runs a copying loop until either end closes; then closes the board link and the given end. */
    private void start(Loop loop, AutoCloseable end) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (IOException e) {
                // an end closed
            } finally {
                try {
                    board.close();
                    end.close();
                } catch (Exception ignored) {
                }
            }
        }, "RadioRelay");
        thread.setDaemon(true);
        thread.start();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[PACKET];
        for (int got; (got = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, got);
            out.flush();
        }
    }
}
