package unnamed;

import android.view.View;

import java.util.concurrent.Executor;

/**
 * Runs work on the UI thread of the given view.
 */
public final class UiExecutor implements Executor {

    final View view;

    public UiExecutor(final View view) {
        this.view = view;
    }

    @Override
    public final void execute(final Runnable command) {
        view.post(command);
    }
}
