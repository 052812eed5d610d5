package unnamed;

/** Controls the canvas of a workspace. */
public interface CanvasController {
}
