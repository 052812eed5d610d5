package board;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

/**
 * Stands in for a board's Wi-Fi Direct firmware receiver (the board is the group owner): takes one TCP connection on a
 * loopback port and keeps the raw bytes the app streams until it closes the connection.
 */
public final class FirmwareSink implements AutoCloseable {
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** Counted down once the app has closed the connection. */
    public final CountDownLatch closed = new CountDownLatch(1);
    private final ServerSocket server;

    public FirmwareSink(int port) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "FirmwareSink:" + port);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                synchronized (received) {
                    received.write(buffer, 0, n);
                }
            }
        } catch (IOException ignored) {
            // the sink was closed
        } finally {
            closed.countDown();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
