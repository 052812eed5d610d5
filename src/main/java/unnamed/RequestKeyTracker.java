/*
 * Keeps a set of string keys for tracked session messages, backed by a ConcurrentHashMap so
 * several threads may add keys at once. Each key joins the message's seqId with fields of its
 * first item: the timestamp for snapshots, the timestamp and four edges for viewports, and the
 * time and x, y position for any other item, which is cast to StrokeBegin.
 */
package unnamed;

import com.fendevio.protocol.StrokeBegin;
import com.fendevio.protocol.Viewport;
import com.norletor.kapp.util.TimedSnapshot;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RequestKeyTracker {
  static final String TAG = RequestKeyTracker.class.getSimpleName();

  Set<String> keys;

  public RequestKeyTracker() {
    keys = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  }

  public final void trackRequest(SessionApiClient.Message request) {
    String key = buildRequestKey(request);
    Logger.e(TAG, "add %s: %s", key, request);
    keys.add(key);
  }

  static String buildRequestKey(SessionApiClient.Message request) {
    String keyToTrack;
    // Only the first item shapes the key, and an empty items list makes this get(0) call throw.
    Message2 item = request.items.get(0);
    if (MessageType.fromId(item.getType()) == MessageType.SNAPSHOT) {
      TimedSnapshot snapshot = (TimedSnapshot) item;
      // Locale.US keeps the digits ASCII; for example, seqId 7 with timestamp 1200 gives "7_1200".
      keyToTrack = String.format(Locale.US, "%d_%d", request.seqId, snapshot.timestamp);
    } else if (MessageType.fromId(item.getType()) == MessageType.VIEWPORT) {
      Viewport viewport = (Viewport) item;
      keyToTrack = String.format(Locale.US, "%d_%d_%d_%d_%d_%d", request.seqId,
              viewport.getTimestamp(), viewport.getLeft(), viewport.getTop(), viewport.getRight(),
              viewport.getBottom());
    } else {
      StrokeBegin stroke = (StrokeBegin) item;
      keyToTrack = String.format(Locale.US, "%d_%d_%d_%d", request.seqId,
              stroke.getTime(), stroke.getX(), stroke.getY());
    }
    return keyToTrack;
  }

}
