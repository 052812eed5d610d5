package unnamed;

/**
 * Callbacks for when a tool stops or its color or width changes.
 */
public interface ToolCallback {
    public void onStop();

    public void onColorChanged(ColorSettings paint_color);

    public void onWidthChanged(StrokeWidth penWidth);
}
