package unnamed;

import com.evernote.client.android.EvernoteSession;
import com.fendevio.protocol.CurvePath;
import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.LinePath;
import com.fendevio.protocol.StrokeBegin;
import com.fendevio.protocol.StrokeEnd;
import com.norletor.kapp.ViewingActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import server.EvernoteService;

/** Board pages as message sources (real protocol messages), and a viewing screen that shows them. */
public final class Pages {
    /**
     * The board's size in its own units; the exports scale from these (see ExportTest).
     */
    static final int WIDTH = 18595, HEIGHT = 10460;

    /** A page with one black stroke: a line 4000 units right from (x, y), then a curve down. */
    static MessageSource page(int x, int y) {
        // The stroke starts at (x, y) and runs two lines of 2000 right to (x + 4000, y). A curve
        // then goes 2000 down, ending at (x + 4000, y + 2000).
        final Iterator<Message2> messages = Arrays.<Message2>asList(
                new DeviceInformation(2).setPhysicalWidth(WIDTH).setPhysicalHeight(HEIGHT),
                new StrokeBegin().setObjectKind(1).setNibSize(8).setX(x).setY(y),
                new LinePath().setDelta(2000, 0),
                new LinePath().setDelta(2000, 0),
                new CurvePath().setDx(0).setDy(2000).setControlPoint1X(500).setControlPoint1Y(500).setControlPoint2X(500).setControlPoint2Y(1500),
                new StrokeEnd()).iterator();
        return new MessageSource() {
            // Null marks the end of the source once its messages are used up.
            @Override public Message2 next() { return messages.hasNext() ? messages.next() : null; }
            @Override public void close() { }
        };
    }

    /** The stand-in Evernote service, started on a loopback port (the caller stops it). */
    static HttpServer startEvernote(EvernoteService evernote) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        evernote.register(server);
        server.start();
        return server;
    }

    /**
     * Points the Evernote client at the stand-in service on the server, where Ann's account with the notebooks signs in.
     * Each test has its own application: the Evernote session and client an earlier test kept are forgotten.
     */
    static EvernoteService.Account evernoteAccount(EvernoteService evernote, HttpServer server, String... notebooks) throws Exception {
        // Both are static fields set back to null. setAccessible lets the test write them whatever
        // their declared access.
        for (java.lang.reflect.Field f : new java.lang.reflect.Field[] {
                EvernoteManager.class.getDeclaredField("state"),
                EvernoteSession.class.getDeclaredField("instance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        // The client's service address, pointed at this server's /evernote path.
        EvernoteSession.serviceUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/evernote";
        EvernoteService.Account account = evernote.addAccount("ann@example.org", notebooks);
        // The account the service signs in when the sign-in screen asks.
        evernote.signingIn = "ann@example.org";
        return account;
    }

    /** A session's screen with two pages: the first stroke at (2000, 2000), the second at (9000, 6000). */
    public static class Screen extends ViewingActivity {
        /**
         * The current page is the second one, which the image export draws alone.
         */
        @Override protected MessageSource getMessageSource() { return page(9000, 6000); }
        @Override protected List<MessageSource> getMessageSources() {
            // New sources on every call: each one's iterator can be read through only once.
            return new ArrayList<MessageSource>(Arrays.asList(page(2000, 2000), page(9000, 6000)));
        }
        @Override protected String getSessionTitle() { return "Board 1"; }
    }
}
