package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.norletor.kapp.R;

/** The dialog a screen shows when an export failed. */
public final class DialogFactory {
    public static Dialog create(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.label_error)
                .setMessage(R.string.export_failed)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
