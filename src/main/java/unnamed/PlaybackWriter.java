/*
 * Wraps the given writer in a BufferedWriter and records SystemClock.elapsedRealtime at
 * construction, a clock that keeps increasing through deep sleep and does not move with wall-clock
 * changes.
 */
package unnamed;

import android.os.SystemClock;

import java.io.BufferedWriter;
import java.io.Writer;

/**
 * Handles the recording/writing of playbacks.
 */
public final class PlaybackWriter {
    public BufferedWriter writer;
    public long startTime;

    static String TAG = "WhiteboardLite";

    public PlaybackWriter(Writer writer){
        this.writer = new BufferedWriter(writer);
        this.startTime = SystemClock.elapsedRealtime();
    }
}
