package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/** Finishes the activity when its error dialog is confirmed or cancelled. */
public final class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private final Activity activity;

    public FinishListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
