package unnamed;

/**
 * Listener for choosing the default tool and for color or width changes.
 */
public interface ToolListener {
    public void selectDefaultTool();

    public void onColorChanged(ColorSettings paint_color);

    public void onWidthChanged(StrokeWidth stroke_width);
}
