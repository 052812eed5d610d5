/*
 * Abstract contract for a fragment manager: finding fragments, saving them and storing them in
 * Bundles, starting transactions, dumping state, and reporting pending work or saved state. It
 * holds no fields or code, so subclasses supply all behavior.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class FragmentManagerStub {
    public abstract void enqueueAction(int action, int index);

    public abstract Fragment getFragment(Bundle bundle, String key);

    public abstract Fragment.SavedState saveFragmentInstanceState(Fragment fragment);

    public abstract Fragment findFragment(String id);

    public abstract void putFragment(Bundle state, String key, Fragment fragment);

    public abstract FragmentTransactionBase beginTransaction();

    public abstract void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);

    public abstract boolean hasPendingTransactions();

    public abstract boolean isStateSaved();
}
