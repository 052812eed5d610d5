/*
 * Handles a click on the firmware update notification by sending an analytics event and then
 * passing the close request to the view's notification listener.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.norletor.kapp.R;
import com.norletor.kapp.updater.view.FirmwareUpdateNotificationView;

public final class NotificationUpdateListener implements View.OnClickListener {

    /*package*/final FirmwareUpdateNotificationView mView;

    public NotificationUpdateListener(final FirmwareUpdateNotificationView updateNotificationView) {
        mView = updateNotificationView;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, the click does nothing, and no analytics event is sent either.
        if(null != FirmwareUpdateNotificationView.getNotificationListener(mView)) {
            final Context context = mView.getContext();
            Analytics.sendUpdateEvent(context,
                    R.string.category_update,
                    R.string.action_update_notification,
                    null);
            FirmwareUpdateNotificationView.getNotificationListener(mView).onCloseClicked();
        }
    }
}
