/*
 * Reads a recorded touch script from batch and turns it into strokes, each paired with a timing
 * value. Event lines gather into groups; each ';' line closes the current group and may add an
 * ElapsedTime value, and '#' lines are skipped. Each group then becomes one TouchSample, matched
 * by position with the timing list. batch must be set before parse is called.
 */
package unnamed;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

public final class PlaybackParser {
    public final class TimedStroke {
        public TimedStroke(int time, TouchSample sample) {
            this.time = time;
            this.sample = sample;
        }

        public final TouchSample sample;
        public final int time;
    }

    public BufferedReader batch;

    static String TAG = "WhiteboardLite";

    public final ArrayList<TimedStroke> parse() {
        try {
            // One list of split event lines per group, and separately the ElapsedTime values in
            // file order; a ';' line without ElapsedTime still starts a group but adds no timing,
            // shifting later pairings.
            ArrayList<ArrayList<String[]>> arrayList = new ArrayList();
            ArrayList<Integer> arrayList1 = new ArrayList();

            ArrayList arrayList2 = null;
            int ind = 1;//command index

            String next = null;
            while ((next = batch.readLine()) != null) {
                // Ignore it if the first character is a '#' (comment)
                if (next.startsWith("#")) {
                } else if (next.startsWith(";")) {
                    // Something with timing
                    String[] wordList = next.split("\\s+");
                    // Example: '; ElapsedTime 250' splits into three words and records 250, while
                    // ';ElapsedTime 250' splits into two and records nothing; a non-numeric value
                    // throws NumberFormatException out of parse.
                    if (wordList.length >= 3) {
                        if (wordList[1].compareToIgnoreCase("ElapsedTime") == 0) {
                            arrayList1.add(Integer.parseInt(wordList[2]));
                        }
                    }
                    // The first ';' line has no group to close; two ';' lines in a row produce an
                    // empty group and so a stroke with no points.
                    if (arrayList2 != null) {
                        arrayList.add(arrayList2);
                    }
                    arrayList2 = new ArrayList<String[]>();
                } else {
                    //event
                    if (arrayList2 == null) {
                        Log.e(TAG, "Missing '; ElapsedTime' line, applying workaround");
                        // Events before any ';' line still form the first group instead of being
                        // dropped.
                        arrayList2 = new ArrayList<String[]>();
                    }
                    String[] wordList = next.split("\\s+");
                    // Seven fields: pointer id, x, y, timestamp, action name, tool name, pressure,
                    // as in '0 12.5 40 1000 DOWN FINGER 0.8'; extra fields are ignored.
                    if (wordList.length >= 7) {
                        arrayList2.add(wordList);
                    } else {
                        Log.e(TAG, "WhiteboardTouchEvent.parse():  Line "+ind+" is invalid: '"+next+"'");
                    }
                    ind++;
                }
            }

            // The last group has no following ';' line to close it.
            if (arrayList2 != null) {
                arrayList.add(arrayList2);
            }

            ArrayList<TimedStroke> arrayList3 = new ArrayList<TimedStroke>();
            Log.d(TAG, "Playback event: " + Integer.toString(arrayList.size()) + "  timing count: " + Integer.toString(arrayList1.size()));
            // i and ti advance together, so the nth group takes the nth ElapsedTime value.
            for (int i =0, ti = 0; i< arrayList.size(); ++i, ++ti){

                ArrayList<String[]> stroke = arrayList.get(i);
                TouchSample sample = new TouchSample(stroke.size());

                int stroke_index = 0;
                for (String[] event : stroke) {
                    float x = Float.parseFloat(event[1]);
                    float y = Float.parseFloat(event[2]);
                    int pointerId = Integer.parseInt(event[0]);
                    long time = Long.parseLong(event[3]);
                    // Both stay -1 when the word matches none of the listed names.
                    int action = -1;
                    int stylus = -1;
                    String str = event[4];
                    str = str.replaceAll("(\\r|\\n)", "");
                    if (str.compareToIgnoreCase("MOVE") == 0)
                        action = android.view.MotionEvent.ACTION_MOVE;
                    else if (str.compareToIgnoreCase("DOWN") == 0)
                        action = android.view.MotionEvent.ACTION_DOWN;
                    else if (str.compareToIgnoreCase("UP") == 0)
                        action = android.view.MotionEvent.ACTION_UP;
                    else if (str.compareToIgnoreCase("POINTER_UP") == 0)
                        action = android.view.MotionEvent.ACTION_POINTER_UP;
                    else if (str.compareToIgnoreCase("POINTER_DOWN") == 0)
                        action = android.view.MotionEvent.ACTION_POINTER_DOWN;
                    str = event[5];
                    str = str.replaceAll("(\\r|\\n)", "");
                    if (str.compareToIgnoreCase("ERASER") == 0)
                        stylus = android.view.MotionEvent.TOOL_TYPE_ERASER;
                    else if (str.compareToIgnoreCase("FINGER") == 0)
                        stylus = android.view.MotionEvent.TOOL_TYPE_FINGER;
                    else if (str.compareToIgnoreCase("MOUSE") == 0)
                        stylus = android.view.MotionEvent.TOOL_TYPE_MOUSE;
                    else if (str.compareToIgnoreCase("STYLUS") == 0)
                        stylus = android.view.MotionEvent.TOOL_TYPE_STYLUS;
                    else if (str.compareToIgnoreCase("UNKNOWN") == 0)
                        stylus = android.view.MotionEvent.TOOL_TYPE_UNKNOWN;

                    // Parse failures here or above throw NumberFormatException, which the catch
                    // below does not handle.
                    float pressure = Float.parseFloat(event[6]);

                    sample.xs[stroke_index] = x;
                    sample.ys[stroke_index] = y;
                    sample.pointerIds[stroke_index] = pointerId;
                    sample.timestamps[stroke_index] = time;
                    sample.actions[stroke_index] = action;
                    sample.toolTypes[stroke_index] = stylus;
                    sample.pressures[stroke_index] = pressure;

                    ++stroke_index;
                }
                int time;
                // Fallback of 10 when timings run out, e.g. three groups with two timings give the
                // third one 10.
                if (ti < arrayList1.size())
                {
                    time = arrayList1.get(ti);
                }
                else
                    time = 10;

                arrayList3.add(new TimedStroke(time, sample));
            }
            return arrayList3;
        } catch (IOException e) {
            // sneakyThrow never returns; this throw only satisfies the compiler.
            throw PlaybackParser.<RuntimeException>sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the checked exception is thrown as is.
        throw (T) thrown;
    }
}
