/*
 * Abstract fluent set of support-library fragment operations: each operation returns the base type
 * so calls can be chained, and commit ends the chain with an int result.
 */
package unnamed;

import android.support.v4.app.Fragment;

/**
 * Fragment operations on support-library fragments.
 */
public abstract class FragmentTransactionBase {
    public abstract FragmentTransactionBase add(int containerViewId, Fragment fragment);

    public abstract FragmentTransactionBase addWithTag(int containerViewId, Fragment fragment, String tag);

    public abstract FragmentTransactionBase remove(Fragment fragment);

    public abstract FragmentTransactionBase attach(Fragment fragment, String tag);

    public abstract FragmentTransactionBase show(Fragment fragment);

    public abstract FragmentTransactionBase hide(Fragment fragment);

    public abstract int getBackStackDepth();

    public abstract int commit();
}
