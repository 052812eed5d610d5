/*
 * An IntentService that streams a firmware file over a TCP socket to the host and port given in
 * the intent extras, broadcasting percent progress as it goes. onHandleIntent builds a
 * SendSession, connects with a 5 second timeout and copies the file in 10 KB chunks, while the
 * static requestStop sets stopRequested, which the copy loop checks before each read. A failed or
 * stopped upload releases the socket, the streams and the Wi-Fi Direct group at once; a successful
 * one hands the still-open session to a background thread.
 */
package com.norletor.kapp.updater.wifidirect;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.norletor.kapp.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import android.support.v4.content.LocalBroadcastManager;
import unnamed.Logger;
import unnamed.RemoveGroupListener;
import unnamed.SessionPresenter;
import unnamed.StopSendReceiver;
import unnamed.UpdateFiles;
import unnamed.UploadCompleteRunnable;
import unnamed.WifiDirectManager;

public class FirmwareUpdateSendService extends IntentService {
    /**
     * Reset to false at the start of each onHandleIntent, so a stop request applies only to the
     * upload under way.
     */
    private boolean stopRequested = false;
    /**
     * Replaced on each intent; holds the session of the most recent upload.
     */
    private SendSession sendSession = null;

    private BroadcastReceiver interruptReceiver = new StopSendReceiver(this);


    public FirmwareUpdateSendService(String name) {
        super(name);
    }

    public FirmwareUpdateSendService() {
        super("UpdateSendService");
    }

    /**
     * Sets the flag whatever the second argument is, and always returns true.
     */
    public static boolean requestStop(FirmwareUpdateSendService firmwareUpdateSendService, boolean b) {
        firmwareUpdateSendService.stopRequested = true;
        return true;
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered in onCreate and unregistered in onDestroy, so interrupt broadcasts reach the
        // receiver only while this service instance exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(interruptReceiver, new IntentFilter("interupt_wifidirect_upload"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(interruptReceiver);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean upload_successful = false;
        stopRequested = false;

        // The extras and all three strings must be present; the port stays a string until
        // Integer.valueOf parses it at connect time, and a NumberFormatException from bad input is
        // not caught by the IOException handler, though the finally block still runs.
        sendSession = new SendSession(
                intent.getExtras().getString("file_url"),
                intent.getExtras().getString("host"),
                intent.getExtras().getString("port")
        );

        sendSession.socket = new Socket();
        try {
            // bind(null) picks an ephemeral local port before connecting; connect throws a
            // SocketTimeoutException, an IOException, after 5000 ms.
            sendSession.socket.bind(null);
            sendSession.socket.connect(new InetSocketAddress(sendSession.host, Integer.valueOf(sendSession.port)), 5000);
            sendSession.outputStream = sendSession.socket.getOutputStream();
            sendSession.file = new File(sendSession.fileUrl);
            sendSession.inputStream = new FileInputStream(sendSession.fileUrl);
            Logger.debug("UpdateSendService", "sending file via wifi, %d", sendSession.file.length());

            // copyFile returns false both on a stop request and on a read or write error; the
            // checks below tell the two apart by stopRequested.
            upload_successful = sendSession.copyFile(sendSession.inputStream, sendSession.outputStream, sendSession.file.length());
            if (stopRequested) {
                App.getInstance().showMessage(1);
            } else if (!upload_successful) {
                App.getInstance().showMessage(6);
                App.getInstance().sendOrderedBroadcast(new Intent("install_broadcast_upload_failed"), null);
            }
        } catch (IOException e) {
            Logger.error("UpdateSendService", "Sending firmware failed", e);
            // A connect, stream or file-open failure leads here; the finally block then releases
            // the session, since upload_successful is still false.
            SessionPresenter.getInstance().startFirmwareUpdate2(false, UpdateFiles.fetchDownloadedUpdatePath());
        } finally {
            // Only a completed, unstopped upload keeps the socket open for the background thread;
            // every other outcome, exceptions included, releases right here.
            if (!stopRequested && upload_successful) {
                // Start connection management in a separate thread
                // because the service might be stopped in the next moment
                // when onHandleIntent returns
                sendSession.startInBackground();
            } else {
                sendSession.release();
            }
        }
    }

    /**
     * Bundles the target, the socket and both streams of one upload so they can be handed to a
     * background runnable or closed together; as an inner class it reads the service's
     * stopRequested and sends broadcasts through the service.
     */
    public final class SendSession{
        String fileUrl = null;
        String host = null;
        String port = null;

        Socket socket;
        OutputStream outputStream;
        File file;
        InputStream inputStream = null;

        public SendSession(String fileUrl, String host, String port) {
            this.fileUrl = fileUrl;
            this.host = host;
            this.port = port;
        }

        void startInBackground() {
            (new Thread(new UploadCompleteRunnable(this))).start();
        }

        /**
         * Example: a 25,600-byte file is sent as chunks of 10,240, 10,240 and 5,120 bytes,
         * broadcasting progress 40, 80 and 100. An empty file returns -1 on the first read, so the
         * division by fileLength never runs.
         */
        boolean copyFile(InputStream inputStream, OutputStream out, long fileLength) {
            byte buf[] = new byte[10240];
            long total = 0;
            int lengthRead = 0;

            try {
                // The flag is checked before each read, so a stop takes effect once the chunk
                // being written has finished.
                while (!stopRequested && (lengthRead = inputStream.read(buf)) != -1) {
                    total+=lengthRead;
                    out.write(buf, 0, lengthRead);

                    // 100*total is computed in long arithmetic, so large files do not overflow
                    // before the cast to int.
                    int progress = Integer.valueOf((int)(100*total/fileLength));
                    Logger.debug("UpdateSendService", "progress: %d, total: %d, fileLength: %d, lengthRead: %d", progress, total, fileLength, lengthRead);

                    Intent i = new Intent("install_broadcast_progress");
                    i.putExtra("install_progress_value", progress);

                    // A system-wide broadcast, unlike the local one used for interrupts, so
                    // receivers registered only with LocalBroadcastManager will not see it.
                    sendBroadcast(i);
                }
                if (stopRequested) {
                    Logger.info("UpdateSendService", "stop requested by user");
                    return false;
                }
            } catch (IOException e) {
                return false;
            }

            Logger.info("UpdateSendService", "sending firmware complete");
            return true;
        }

        public void release() {
            // Closing a connected socket also closes its streams; the separate closes below cover
            // a socket that never connected.
            if (socket != null && socket.isConnected()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // Don't worry, we are closing anyway
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                    outputStream = null;
                } catch (IOException ignore) {}
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (IOException ignore) {}
            }

            // After the streams, the Wi-Fi Direct group is removed when a manager exists, and the
            // app's manager is released either way.
            WifiDirectManager wifidirect = App.getInstance().getWifiDirectManager();

            if (wifidirect != null) {
                wifidirect.manager.removeGroup(wifidirect.channel, new RemoveGroupListener(wifidirect));
            }
            App.getInstance().releaseWifiDirectManager();
        }
    }
}
