/*
 * Holds a table of injected HTTP failures keyed by method and URL, used exact or as a prefix.
 * simulate looks a request up in it, waits the configured delay, and then either returns a
 * response with a fixed status code or throws BaseClient.HttpFailure. Each entry has a use count
 * and is removed once exhausted. SimulatorReceiver fills and clears the table from broadcasts, and
 * a single shared instance comes from InstanceHolder.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHttpResponse;

public final class HttpErrorSimulator {

    /**
     * An empty or null method matches any request method. startsWith switches URL matching from
     * equality to prefix.
     */
    static final class SimulationKey {

        String method;

        String url;

        boolean startsWith;

        public SimulationKey(String method, String url, boolean startsWith) {
            this.method = method;
            this.url = url;
            this.startsWith = startsWith;
        }

        private static int hashOrZero(Object obj) {
            return obj == null ? 0 : obj.hashCode();
        }

        /**
         * Objects.equals exists only from KitKat on. The older branch computes the same null-aware
         * equality by hand.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        private static boolean equalsSafe(Object obj1, Object obj2) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk < Build.VERSION_CODES.KITKAT) {
                return obj1 == obj2 || (obj1 != null && obj1.equals(obj2));
            }
            return Objects.equals(obj1, obj2);
        }

        @Override
        public final boolean equals(Object o) {
            if (o == null || !(o instanceof SimulationKey)) {
                return false;
            }
            SimulationKey key = (SimulationKey) o;
            return equalsSafe(method, key.method) && equalsSafe(url, key.url) &&
                    equalsSafe(startsWith, key.startsWith);
        }

        @Override
        public final int hashCode() {
            // Summing the field hashes keeps equal keys equal in hash, which the map lookups need.
            return hashOrZero(method) + hashOrZero(url) + (startsWith ? 1 : 0);
        }

        @Override
        public final String toString() {
            return String.format(Locale.US, "%s %s%s", method, url, startsWith ? "*" : "");
        }
    }

    static final class SimulatedError {

        /**
         * Holds either an Integer status code or a BaseClient.HttpFailure.HttpFailureType.
         */
        Object error;

        long delayMs;

        /**
         * Counts further uses after the current one, so an entry applies remaining+1 times.
         * Example: 2 goes to 1, then 0, and the third match removes it.
         */
        int remaining;

        public SimulatedError(Object error, long delayMs, int remaining) {
            this.error = error;
            this.delayMs = delayMs;
            this.remaining = remaining;
        }

        @Override
        public final String toString() {
            return String.format(Locale.US, "%s, %sms, %s times", error, delayMs, remaining);
        }
    }

    public final BroadcastReceiver receiver = new SimulatorReceiver(this);

    /**
     * A concurrent map lets the receiver add or remove entries, and lets simulate remove during
     * its own iteration, without ConcurrentModificationException.
     */
    Map<SimulationKey, SimulatedError> pendingSimulations = new ConcurrentHashMap<SimulationKey, SimulatedError>();

    public static final class InstanceHolder {

        private static final HttpErrorSimulator instance = new HttpErrorSimulator();

        public static HttpErrorSimulator getInstance() {

            return instance;
        }
    }

    /**
     * Returns null when no entry matches. If several keys match, map iteration order decides which
     * applies. Being synchronized, concurrent requests wait here, including during the sleep.
     */
    public final synchronized HttpResponse simulate(HttpUriRequest request) {
        for (Map.Entry<SimulationKey, SimulatedError> entry : pendingSimulations.entrySet()) {
            SimulationKey key = entry.getKey();
            SimulatedError simulation = entry.getValue();

            // Matching uses the full request URI string.
            boolean urlMatch = key.startsWith ?
                    request.getURI().toString().startsWith(key.url) : request.getURI().toString().equals(key.url);
            boolean methodMatch = TextUtils.isEmpty(key.method) || key.method.equals(request.getMethod());
            if (!urlMatch || !methodMatch) {
                continue;
            }

            try {
                Logger.debug("KappHttpErrorSimulator", "Simulating %s: %s", simulation, request.getURI().toString());

                // Delay first.
                try {
                    // An interrupt only prints the stack trace, and the error is still simulated.
                    Thread.sleep(simulation.delayMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Simulate the error now.
                if (simulation.error instanceof Integer) {
                    // The response gets the request's protocol version, the stored code and an
                    // empty reason phrase.
                    return new BasicHttpResponse(request.getProtocolVersion(), (Integer) simulation.error, "");

                } else {
                    throw sneakyThrow(new BaseClient.HttpFailure(
                            (BaseClient.HttpFailure.HttpFailureType) simulation.error, null));
                }

            } finally {
                // The counter update sits in finally, so it runs whether the branch above returns
                // or throws.
                if (simulation.remaining > 0) {
                    simulation.remaining--;
                } else {
                    pendingSimulations.remove(key);
                    Logger.debug("KappHttpErrorSimulator", "Removed %s", key);
                }
            }
        }

        return null;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so the compiler accepts the throw
        // without a throws clause. The RuntimeException return type lets callers write "throw
        // sneakyThrow(...)".
        throw (T) thrown;
    }
}
