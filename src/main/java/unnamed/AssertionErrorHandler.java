package unnamed;

import com.norletor.kapp.App;

public final class AssertionErrorHandler implements Asserts.ErrorListener {
    public AssertionErrorHandler(final App app) {
        this.app = app;
    }

    final App app;

    @Override
    public final void onAssertionFailed(final AssertionError error) {
        ((AppInfo.Holder) null).ensureInitialized();
        if (AppInfo.isDebuggable()) {
            throw error;
        }
        error.printStackTrace();
        CrashReporter.report(error, null);
    }
}
