package unnamed;

/** A list of strokes held by the native engine, to be added to a stroke history. */
public interface InkSinkAdapter {
}
