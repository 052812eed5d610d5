package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** Asks for permissions after telling the user why; the owner activity gets the answer under the request code. */
public final class PermissionRequester {
    private PermissionRequester() {
    }

    public static void request(Object owner, String rationale, int okRes, int cancelRes, final int requestCode,
            final String... permissions) {
        final Activity activity = (Activity) owner;
        new AlertDialog.Builder(activity).setMessage(rationale)
                .setPositiveButton(okRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.requestPermissions(permissions, requestCode);
                    }
                })
                .setNegativeButton(cancelRes, null).show();
    }
}
