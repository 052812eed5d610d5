package unnamed;

/** How a pen draws on the web protocol's side; its text is the pen's colour. */
public interface PenStyle
{
}
