/*
 * Runs on the UI thread to show the screen Google supplies for a recoverable token failure,
 * started for a result from the activity held by AuthTokenTask.
 */
package unnamed;

import android.content.Intent;

import com.google.android.gms.auth.UserRecoverableAuthException;

final class RecoverableAuthRunnable implements Runnable {
    final AuthTokenTask task;
    final UserRecoverableAuthException exception;
    RecoverableAuthRunnable(AuthTokenTask authTokenTask, UserRecoverableAuthException e)  {
        this.task = authTokenTask;
        this.exception = e;
    }

    public final void run() {
        Intent intent = this.exception.getIntent();
        // 1001: user-recoverable authorization request
        this.task.activity.startActivityForResult(intent, 1001);
    }
}
