/*
 * Declares drawing-state control (begin, end, cancel, isDrawing) and access to the selection
 * source, the eraser and the pen tool.
 */
package unnamed;

public abstract interface WorkspaceHost
{
  public abstract SelectionSource getSelection();
  
  public abstract boolean isDrawing();
  
  public abstract void endDraw();
  
  public abstract Tool getEraser();
  
  public abstract void beginDraw();
  
  public abstract PenTool getPenTool();
  
  public abstract void cancelDraw();
}
