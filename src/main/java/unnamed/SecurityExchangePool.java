package unnamed;

import com.fendevio.protocol.SecurityExchangeData;

/**
 * Pre-generates the security exchange's crypto off the calling thread: loading the key set and making a first signed and
 * encrypted exchange data warm up the keys and the crypto providers, so a board's exchange later starts without that delay.
 */
public final class SecurityExchangePool {
    private static Thread generator;

    private SecurityExchangePool() { }

    public static synchronized void ensurePregenerated() {
        if (generator == null) {
            generator = new Thread(() -> new SecurityExchangeData(), "SecurityExchangePool");
            generator.setDaemon(true);
            generator.start();
        }
    }
}
