package com.norletor.kapp;

import android.app.Application;
import android.content.IntentFilter;
import android.widget.Toast;

import com.norletor.kapp.updater.wifidirect.WiFiDirectBroadcastReceiver;

import unnamed.Analytics;
import unnamed.AppContext;
import unnamed.EncryptedSharedPreferences;
import unnamed.AppUtils;
import unnamed.AssertionErrorHandler;
import unnamed.Asserts;
import unnamed.DriveAuthManager;
import unnamed.FirmwareInfo;
import unnamed.HandlerProvider;
import unnamed.HttpErrorSimulator;
import unnamed.Logger;
import unnamed.SessionNotificationPresenter;
import unnamed.SessionPresenter;
import unnamed.UpdateState;
import unnamed.VibratingStateListener;
import unnamed.WifiDirectManager;

/**
 * The Application: the app-wide singleton, the firmware update state and the Wi-Fi Direct manager;
 * at start it registers the parts nothing else registers.
 */
public class App extends Application {
    private static final String TAG = "App";
    /** Broadcast action that feeds the HTTP error simulator (debuggable builds only). */
    public static final String ACTION_SIMULATE_HTTP_ERROR = "com.norletor.kapp.intent.action.SIMULATE_HTTP_ERROR";

    private static App instance;
    private static FirmwareInfo firmwareInfo;

    /** The firmware update state. */
    public UpdateState updateState = new UpdateState();

    /** Scanner state, reset when a scanner resumes. */
    public final ScanState state = new ScanState();

    private WifiDirectManager wifiDirectManager;

    public static final class ScanState {
        public int counter;
    }

    public static App getInstance() {
        return instance;
    }

    /** The default name of a new session: the current date and time. */
    public static String createSessionName() {
        return AppUtils.getCurrentDateTime(instance);
    }

    public static FirmwareInfo getFirmwareInfo() {
        return firmwareInfo;
    }

    public static void setFirmwareInfo(FirmwareInfo info) {
        firmwareInfo = info;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Analytics.setEnabled(EncryptedSharedPreferences.getInstance(this).getBoolean(getString(R.string.pref_key_usage_data), false));
        Asserts.setErrorListener(new AssertionErrorHandler(this));
        DriveAuthManager.initCredential(this);
        SessionPresenter.getInstance().addListener(new SessionNotificationPresenter());
        SessionPresenter.getInstance().addListener(new VibratingStateListener());
        if (AppContext.isDebuggable())
            registerReceiver(HttpErrorSimulator.InstanceHolder.getInstance().receiver, new IntentFilter(ACTION_SIMULATE_HTTP_ERROR));
    }

    public void setUpdateState(int state) {
        updateState.setState(state);
    }

    /** Tells the user that the firmware upload stopped (1: stopped by the user, 6: failed). */
    public void showMessage(final int code) {
        Logger.w(TAG, "firmware upload ended: %d", code);
        HandlerProvider.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.this, R.string.retry_firmware_update, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** The Wi-Fi Direct manager, built on first use with its broadcast receiver registered. */
    public synchronized WifiDirectManager getWifiDirectManager() {
        if (wifiDirectManager == null) {
            wifiDirectManager = new WifiDirectManager(this);
            wifiDirectManager.receiver = new WiFiDirectBroadcastReceiver(wifiDirectManager, this);
            registerReceiver(wifiDirectManager.receiver, wifiDirectManager.intentFilter);
            wifiDirectManager.receiverRegistered = true;
        }
        return wifiDirectManager;
    }

    public synchronized void releaseWifiDirectManager() {
        if (wifiDirectManager != null && wifiDirectManager.receiverRegistered)
            wifiDirectManager.unregister(this);
        wifiDirectManager = null;
    }

    /** Before the file goes over the board session: Wi-Fi Direct is no longer needed. */
    public void prepareFirmwareTransfer() {
        releaseWifiDirectManager();
    }

    public void onWifiInitComplete() {
        prepareFirmwareTransfer();
    }
}
