/*
 * Base host that gives fragments access to an activity, its context, a Handler and a map of
 * per-key loader entries. getLoader creates activeLoaders lazily, then looks up an entry for a key
 * or optionally creates one, and points it at this host. removeLoader and retainLoaders call g()
 * on entries whose f flag is false and remove them. retainLoaders returns the map only when at
 * least one entry survives; most other methods are overridable defaults that do nothing or return
 * fixed values.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * @param <E> the host type.
 */
public abstract class FragmentHostBase<E> extends ViewProvider {
    public final Activity activity;
    public final Context context;
    public final Actions fragments = new Actions();
    final Handler handler;
    final int animations;

    public boolean loadersStarted;
    public boolean started;
    public boolean retaining;
    public ao loaderManager;
    public cw<String, an> activeLoaders;

    /**
     * The Activity argument is named context and the Context argument is named activity; each is
     * stored in the field of its own type.
     */
    private FragmentHostBase(final Activity context, final Context activity, final Handler handler, final int windowAnimations) {
        this.activity = context;
        this.context = activity;
        this.handler = handler;
        this.animations = 0;
    }

    public FragmentHostBase(final FragmentActivity activity) {
        // A FragmentActivity serves as both the Activity and the Context, and its own Handler is
        // reused.
        this(activity, activity, activity.mHandler, 0);
    }

    public abstract E getHost();

    public LayoutInflater getLayoutInflater() {
        return (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View viewAt(final int id) {
        return null;
    }

    public boolean hasWindowAnimations() {
        return true;
    }

    public int getWindowAnimations() {
        return animations;
    }

    public void onAttachFragment(final Fragment fragment) {
    }

    public void onStartFragments() {
    }

    public final ao getLoader(final String whom, final boolean started, final boolean create) {
        // The map is created on first lookup, so the steps below can always use it.
        if (activeLoaders == null) {
            activeLoaders = new cw<String, an>();
        }

        ao loaderInfo = (ao)activeLoaders.get(whom);
        if (loaderInfo == null) {
            // With create false, a missing key returns null; with create true, a new entry is made
            // with the given started flag and stored under whom.
            if (create) {
                loaderInfo = new ao(whom, this, started);
                activeLoaders.put(whom, loaderInfo);
            }
        }
        else {
            // An existing entry only has h reset to this host, so the started argument has no
            // effect on it.
            loaderInfo.h = this;
        }
        return loaderInfo;
    }

    public boolean hasLoaderFor(final String who) {
        return false;
    }

    final void removeLoader(final String id) {
        if (activeLoaders != null) {
            final ao info = (ao)activeLoaders.get(id);
            // Entries with f set stay in the map; only the others get g() and are removed, and a
            // missing map or key does nothing.
            if (info != null && !info.f) {
                info.g();
                activeLoaders.remove(id);
            }
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

    public void startActivityFromFragment(final Fragment fragment, final Intent intent, final int requestCode) {
        // Only requestCode -1 starts the activity, directly through the context; any other code
        // throws.
        if (requestCode == -1) {
            context.startActivity(intent);
            return;
        }
        throw new IllegalStateException("Starting activity with a requestCode requires a FragmentActivity host");
    }

    public void onRequestPermissionsFromFragment(final Fragment fragment, final String[] permissions, final int requestCode) {
        ;
    }

    public boolean shouldStartLoaders() {
        return true;
    }

    public void dumpLoaders(final String prefix, final FileDescriptor fd, final PrintWriter writer, final String[] args) {
    }

    public final cw<String, an> retainLoaders() {
        boolean retain = false;
        if (activeLoaders != null) {
            final int count = activeLoaders.size();
            final ao[] loaders = new ao[count];
            // The values are copied to an array first because removing from the map while indexing
            // it would shift the positions still to be read.
            for (int index = count - 1; index >= 0; --index) {
                loaders[index] = (ao)activeLoaders.c(index);
            }

            for (int index = 0; index < count; ++index) {
                final ao loaderInfo = loaders[index];
                // For example, with three entries whose f is true, false, true, the middle one
                // gets g() and is removed, retain becomes true, and the map of two is returned.
                if (loaderInfo.f) {
                    retain = true;
                }
                else {
                    loaderInfo.g();
                    activeLoaders.remove(loaderInfo.d);
                }
            }
        }
        // Returns null when there is no map or no entry had f set; in that case the field still
        // holds the emptied map.
        return retain ? activeLoaders : null;
    }
}
