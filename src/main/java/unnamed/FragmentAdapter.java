/*
 * Gives read access to the added-fragment list of a FragmentHostBase's fragment manager. It can
 * also clear that manager's pending-transition flag or report whether its state is visible.
 */
package unnamed;

import android.support.v4.app.Fragment;

import java.util.List;

public final class FragmentAdapter
{
  public final FragmentHostBase<?> host;
  
  public FragmentAdapter(FragmentHostBase<?> paramFragmentHostBase)
  {
    this.host = paramFragmentHostBase;
  }
  
  public final int getFragmentCount()
  {
    // A null added list counts as zero fragments.
    List localList1 = this.host.fragments.added;
    int i = 0;
    if (localList1 != null) {
      i = localList1.size();
    }
    return i;
  }
  
  public final List<Fragment> copyFragments(List<Fragment> paramList)
  {
    // Returns null instead of the caller's list when there is no added list; otherwise it appends
    // to the caller's list and returns that same object.
    if (this.host.fragments.added == null) {
      paramList = null;
    } else {
      paramList.addAll(this.host.fragments.added);
    }
    return paramList;
  }
  
  public final void clearTransition()
  {
    this.host.fragments.transitionPending = false;
  }
  
  public final boolean isVisible()
  {
    return this.host.fragments.isStateVisible();
  }
}
