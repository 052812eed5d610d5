/*
 * Groups the four parts a whiteboard backend exposes: workspace canvas, input host, renderer
 * provider and ink host.
 */
package unnamed;

public abstract interface Backend
{
  public abstract Canvas2 getWorkspace();
  
  public abstract InputHost getInput();
  
  public abstract ReaderProvider getRenderer();
  
  public abstract InkHost getInk();
}
