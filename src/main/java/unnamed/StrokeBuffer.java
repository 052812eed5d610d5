package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The messages of the strokes not yet ended, by stroke id. */
public final class StrokeBuffer {
    public final Map<Integer, List<Message2>> strokes = new LinkedHashMap<Integer, List<Message2>>();

    public final Collection<Message2> pendingMessages() {
        List<Message2> pending = new ArrayList<Message2>();
        for (List<Message2> stroke : strokes.values()) {
            pending.addAll(stroke);
        }
        return pending;
    }
}
