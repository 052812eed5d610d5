/*
 * Holds an integer rectangle as a left/top corner plus width and height, derives the right and
 * bottom edges, and compares rectangles for containment and value equality.
 */
package unnamed;

public final class Bounds {
    public int left;
    public int top;
    private int width;
    private int height;

    public Bounds() {
        this.left = 0;
        this.top = 0;
        this.width = 0;
        this.height = 0;
    }

    public Bounds(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public final int getRight() {
        return this.left + this.width;
    }

    public final boolean contains(Bounds b) {
        // Edges are inclusive, so a rectangle contains itself and any rectangle that touches its
        // right or bottom edge from inside.
        return left <= b.left && top <= b.top && (left + width >= b.left + b.width) && (top + height >= b.top + b.height);
    }

    public final int getBottom() {
        return this.top + this.height;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof Bounds) {
            Bounds b = (Bounds)obj;
            return left == b.left && top == b.top && width == b.width && height == b.height;
        } else {
            return false;
        }
    }

    @Override
    public final String toString() {
        // Prints corner points, not sizes, so Bounds(1, 2, 3, 4) shows (1, 2) - (4, 6).
        return String.format("Bounds[(%d, %d) - (%d, %d)]", left, top, left + width, top + height);
    }
}
