package unnamed;

import android.view.View;

/**
 * Provides views by index.
 */
public abstract class ViewProvider {
  /** load a View for the item at idx */
  public abstract View viewAt(int idx);

  /** ask the ViewProvider if it is ready to provide a view */
  public abstract boolean isReady();
}
