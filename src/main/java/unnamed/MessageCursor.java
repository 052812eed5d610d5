/*
 * Reads messages in order: plain, timed, blocking, peek, or close.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

public interface MessageCursor {
    Message2 next();

    Message2 poll(long timeout, TimeUnit unit);

    Message2 take();

    Message2 peek();

    void close();
}
