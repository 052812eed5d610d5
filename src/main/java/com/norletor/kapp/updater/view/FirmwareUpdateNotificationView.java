/*
 * A notification banner view that inflates its layout in every constructor, shows a status message
 * in a text view, and wires the close button and clicks on the whole view to listener objects
 * built with a reference to this view. A NotificationListener is stored through
 * setNotificationListener and read back through the static accessor, so code outside the view can
 * reach whichever listener is current.
 */
package com.norletor.kapp.updater.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norletor.kapp.R;

import unnamed.NotificationCancelListener;
import unnamed.NotificationUpdateListener;

public class FirmwareUpdateNotificationView extends RelativeLayout {

    // Interfaces
    public interface NotificationListener {
        void onCloseClicked();

        void onViewClicked();
    }

    // Content views
    private TextView statusText;
    private View closeButton;

    // Interface implementations
    private NotificationListener notificationListener;

    public FirmwareUpdateNotificationView(Context context) {
        super(context);
        initViews();
    }

    public FirmwareUpdateNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FirmwareUpdateNotificationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Static accessor that takes the view as an argument; it returns null until
     * setNotificationListener has been called.
     */
    public static NotificationListener getNotificationListener(FirmwareUpdateNotificationView view) {
        return view.notificationListener;
    }

    /**
     * Runs after the super constructor so getContext() is valid; the lookups must follow the
     * inflate, or statusText and closeButton would be null.
     */
    private void initViews() {
        inflate(getContext(), R.layout.firmware_update_available_notification, this);
        statusText = (TextView) findViewById(R.id.firmware_update_status);
        closeButton = findViewById(R.id.firmware_available_close_button);
        closeButton.setOnClickListener(new NotificationCancelListener(this));
        setOnClickListener(new NotificationUpdateListener(this));
    }

    public void setNotificationListener(NotificationListener listener) {
        notificationListener = listener;
    }

    public void setTextMessage(CharSequence message) {
        statusText.setText(message);
    }

}
