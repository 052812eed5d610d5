package unnamed;

import android.content.Context;

/** Whether the firmware update service can be asked now: the device has a network connection. */
public final class UpdateChecker {

    public static boolean isFirmwareUpdateEnabled(Context context) {
        return NetworkUtils.isNetworkConnected(context);
    }
}
