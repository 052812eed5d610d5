package com.norletor.kapp;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the app in the foreground while a board session runs, showing the notification it is started with
 * (SessionNotificationPresenter starts it on each change and stops it when there is nothing to show).
 */
public class SessionService extends Service {
    private static final String EXTRA_FOREGROUND_NOTIFICATION = "com.norletor.kapp.intent.extra.SERVICE_FOREGROUND_NOTIFICATION";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = intent.getParcelableExtra(EXTRA_FOREGROUND_NOTIFICATION);
        if (notification != null)
            startForeground(NOTIFICATION_ID, notification);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
