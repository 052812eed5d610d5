package unnamed;

/** A read-only list of strokes held by the native engine. */
public interface InkStroke {
}
