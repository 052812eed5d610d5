/*
 * Downloads a firmware file over HTTP to a local path, reports progress and supports two ways to
 * stop. If the file already exists, its checksum is taken after skipping the first 40 bytes and
 * compared with a value read from the response stream of a connection to the same URL; a match
 * skips the download. Otherwise the file is replaced by streaming the response body in 8 KB
 * chunks. A local-broadcast receiver, registered only while download runs, sets stopRequested, and
 * a shared-preferences flag can also end the loop. The same preferences record whether a download
 * is in progress.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.norletor.kapp.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FirmwareDownloader {
	static final String TAG = FirmwareDownloader.class.getSimpleName();
	public DownloadListener listener;
	/**
	 * The static block sets this to just 200, so any other code, even another 2xx, makes download
	 * return false.
	 */
	private static final int[] SUCCESS_CODES;
	boolean stopRequested = false;
	private BroadcastReceiver stopReceiver = new DownloadStopReceiver(this);
	private int progress = 0;

	/**
	 * Scans SUCCESS_CODES in order; for example, 200 returns true and 206 returns false.
	 */
	private static boolean isSuccessCode(int code) {
		boolean result = false;
		int[] successCodes;
		int icount = (successCodes = SUCCESS_CODES).length;
		for (int i = 0; i < icount; i++) {
			int sc = successCodes[i];
			if (code == sc) {
				result = true;
				break;
			}
		}
		return result;
	}



	/**
	 * Called from download's finally block, so the stop receiver is removed on every exit path,
	 * including early returns and thrown exceptions.
	 */
	private void unregisterStopReceiver() {
		LocalBroadcastManager.getInstance(App.getInstance().getApplicationContext()).unregisterReceiver(this.stopReceiver);
	}

	/**
	 * Returns true when the file already matches or every byte was written without a stop, and
	 * false on a non-success response or a stop request. On an IOException it logs the error,
	 * notifies the listener, deletes the partial file and rethrows the exception unchecked.
	 */
	public final boolean download(URL url, String outPutFile) {
		boolean fileAlreadyExists = false;
		Logger.debug(TAG, "Beginning download to file, %s %s", new Object[] {
				url.toString(), outPutFile});

		// Registered before any network work, so a stop broadcast sent during the checksum check
		// still sets the flag.
		LocalBroadcastManager.getInstance(App.getInstance().getApplicationContext()).registerReceiver(this.stopReceiver, new IntentFilter("interupt_wifidirect_upload"));

		InputStream is=null;
		OutputStream os=null;
		int numberOfRead=-1;
		byte [] buffer= new byte[8192];
		try {
			File file=new File(outPutFile);
			if(file.exists())
			{
				InputStream fileStream = new FileInputStream(file);
				fileStream.skip(40);
				byte [] checksumBytes= Checksum.digestStream(fileStream);
				String fileChecksum = HexCodec.toHex(checksumBytes, 0, checksumBytes.length);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				InputStream checksumStream = conn.getInputStream();
				// The expected checksum comes from this response's input stream, not from a header
				// field of the connection.
				String targetChecksum=AppUtils.readHeaderName(checksumStream);
				checksumStream.close();
				if(null!=fileChecksum && fileChecksum.equals(targetChecksum)){
					Logger.info(TAG,"target file exists, skip downloading");
					fileAlreadyExists=true;
				}
			}


			if(fileAlreadyExists){ //if target file exist then we skip download
				return true;
			}

			// Reached when the file is absent or its checksum differs; any old file is removed
			// before the new copy is written.
			if(file.isFile()){	file.delete();	}

			// Creates missing parent directories so that the FileOutputStream below can open the
			// path.
			file.getParentFile().mkdirs();

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			int length = conn.getContentLength();
			int responseCode = conn.getResponseCode();
			String responseMessage = conn.getResponseMessage();
			Logger.debug(TAG, "Server response: %d %s", Integer.valueOf(responseCode), responseMessage);
			if(!isSuccessCode(responseCode)) {
				return false;
			}

			is = conn.getInputStream();
			os = new FileOutputStream(outPutFile);
			long total = 0L;
			// Set before the loop; each later way out of this method clears it again.
			App.getInstance().getSharedPreferences("", Context.MODE_PRIVATE).edit().putBoolean("downloading_in_progress", true).commit();

			// stopRequested is checked before each read, so a stop broadcast ends the loop at the
			// next chunk; the loop also ends at end of stream.
			while(!this.stopRequested && (numberOfRead = is.read(buffer)) != -1) {
				// The preference stop flag is reset before returning, so one request stops only
				// one download.
				if (App.getInstance().getSharedPreferences("", 0).getBoolean("download_requested_stop", false)) {
					App.getInstance().getSharedPreferences("", 0).edit().putBoolean("download_requested_stop", false).commit();
					App.getInstance().getSharedPreferences("", 0).edit().putBoolean("downloading_in_progress", false).commit();
					Logger.debug(TAG, "stopped by request");
					return false;
				}

				total += (long)numberOfRead;
				// With a known length, progress is a percentage: 4096 of 16384 bytes gives
				// 100*4096/16384 = 25. When getContentLength returns -1, progress climbs by 10 per
				// chunk and stops rising at 100.
				if(length > 0) {
					this.progress = (int)(100L * total / (long)length);
				} else if(this.progress < 100) {
					this.progress += 10;
				}

				if(this.listener != null) {
					this.listener.onProgress(this.progress);
				}

				os.write(buffer, 0, numberOfRead);
			}

			Logger.debug(TAG, "Completed download to file: %s (%d bytes)", new Object[]{file.getName(), Long.valueOf(total)});
			App.getInstance().getSharedPreferences("", Context.MODE_PRIVATE).edit().putBoolean("downloading_in_progress", false).commit();
			os.flush();
			os.close();
			os = null;
			is.close();
			is = null;
			// A stop by broadcast ends the loop normally but still makes this return false.
			return !this.stopRequested;

		} catch (IOException e) {
			Logger.error(TAG,"Download failed.",e);
			if (this.listener != null) {
				this.listener.onDownloadFailed();
			}

			App.getInstance().getSharedPreferences("", Context.MODE_PRIVATE).edit().putBoolean("downloading_in_progress", false).commit();

			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e2) {
				Logger.error(TAG, "Close input stream failed.", e2);
			}

			try {
				if (os != null) {
					os.flush();
					os.close();
				}
			} catch (Exception ex) {
				Logger.error(TAG, "Close output stream failed.", ex);
			}

			// The partly written file is deleted before the exception leaves the method.
			File f = new File(outPutFile);
			if (f.isFile()) {
				f.delete();
			}

			// The outer throw is never reached, because sneakyThrow always throws the original
			// IOException.
			throw sneakyThrow(e);
		} finally {
			this.unregisterStopReceiver();
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original exception object is thrown
		// unchanged.
		throw (T) thrown;
	}

	/**
	 * onDownloadFailed fires only on an IOException, not on a stop or a non-success response.
	 */
	public interface DownloadListener {
		void onDownloadFailed();

		void onProgress(int progress);
	}

	static {
		SUCCESS_CODES = new int[]{200};
	}
}
