/*
 * Reacts to failed assertions: once the app context is initialized, debuggable builds rethrow the
 * error, while others print its stack trace and save it through HockeyApp's exception handler.
 */
package unnamed;

import com.norletor.kapp.App;

import net.hockeyapp.android.ExceptionHandler;

public final class AssertionErrorHandler implements Asserts.ErrorListener {
    public AssertionErrorHandler(final App app) {
        this.app = app;
    }

    final App app;

    @Override
    public final void onAssertionFailed(final AssertionError error) {
        AppContext.Holder.ensureInitialized();
        if (AppContext.isDebuggable()) {
            throw error;
        }
        error.printStackTrace();
        ExceptionHandler.saveException(error, null);
    }
}
