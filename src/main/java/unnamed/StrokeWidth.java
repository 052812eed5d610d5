package unnamed;

/**
 * Mutable pen-width holder; the no-argument constructor starts at 30.
 */
public final class StrokeWidth {
    public float width;

    public StrokeWidth() {
        width = 30;
    }

    public StrokeWidth(float width) {
        this.width = width;
    }
}
