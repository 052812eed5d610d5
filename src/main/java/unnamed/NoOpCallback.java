/*
 * Implements every StrokeConsumer2 callback with a body that ignores its arguments and returns
 * false. Page bounds, stroke starts, line and curve segments, circles and the finish signal are
 * all dropped.
 */
package unnamed;

final class NoOpCallback implements StrokeConsumer2.StrokeCallback {
    /**
     * The callback methods here never read this field.
     */
    final MessageInterpreter owner;

    NoOpCallback(MessageInterpreter owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onPageStart(int width, int height, int pageIndex, int pageTotal) {
        // Returns false whatever page size, index or total is passed.
        return false;
    }

    @Override
    public final boolean onPageEnd() {
        return false;
    }

    @Override
    public final boolean onStrokeBegin(int x, int y, int nibSize, StrokeConsumer2.PenColor color) {
        return false;
    }

    @Override
    public final boolean onLineTo(int x, int y) {
        return false;
    }

    @Override
    public final boolean onCurveTo(int cp1x, int cp1y, int cp2x, int cp2y, int anchorx, int anchory) {
        return false;
    }

    @Override
    public final boolean onCircle(int radius) {
        return false;
    }

    @Override
    public final boolean onStrokeEnd() {
        return false;
    }

    @Override
    public final boolean onFinish() {
        return false;
    }
}
