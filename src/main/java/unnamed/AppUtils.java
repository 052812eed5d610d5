package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import com.norletor.kapp.App;
import com.norletor.kapp.R;

import net.hockeyapp.android.CrashManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

/** App-wide helpers: start-up, last scanned board, update gates, formatting. */
public final class AppUtils {
	/** Least battery charge (percent) for a firmware update unless charging. */
	private static final int MIN_BATTERY_PERCENT = 30;
	/** Least free storage for a firmware update file. */
	private static final long MIN_FREE_BYTES = 100L * 1024 * 1024;
	/** The HockeyApp app id: the placeholder "YOUR_APP_ID" as in the feedback settings, in the 32 hex digits the SDK takes. */
	private static final String HOCKEY_APP_ID = "00000000000000000000000000000000";

	private AppUtils() { }

	/** At start: installs the crash handler, so that crashes and failed assertions are saved on the device. */
	public static void initialize(Activity activity) {
		CrashManager.initialize(activity, HOCKEY_APP_ID, null);
	}

	/** On each resume: reports the screen to analytics (nothing is sent while usage data is off). */
	public static void handleResume(Activity activity) {
		Analytics.sendScreenView(activity, activity.getClass().getSimpleName());
	}

	/** The link of the last board scanned (written by LiveBoardActivity.navigateIfValid). */
	public static String getLastScannedQrData() {
		Context context = App.getInstance();
		return EncryptedSharedPreferences.getInstance(context).getString(context.getString(R.string.pref_key_last_scanned_qr_data), null);
	}

	/** Quick connect is offered in debuggable builds and in developer mode. */
	public static boolean isQuickConnectEnabled(Context context) {
		return AppContext.isDebuggable() || EncryptedSharedPreferences.getInstance(context)
				.getBoolean(context.getString(R.string.pref_key_developer_mode_activated), false);
	}

	/** Enough charge for an update: charging, or at least {@link #MIN_BATTERY_PERCENT}; unknown counts as enough. */
	public static boolean isBatteryEnough(Context context) {
		Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null)
			return true;
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		return battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 || level < 0 || scale <= 0
				|| level * 100 >= MIN_BATTERY_PERCENT * scale;
	}

	public static boolean hasEnoughStorage() {
		return App.getInstance().getFilesDir().getUsableSpace() >= MIN_FREE_BYTES;
	}

	/** True when a downloaded update file is still on the device. */
	public static boolean hasDownloadedUpdate() {
		Context context = App.getInstance();
		String path = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(context.getString(R.string.preference_last_downloaded_update_file), "");
		return path.length() > 0 && new File(path).exists();
	}

	public static String formatDateTime(Context context, Date date) {
		return android.text.format.DateFormat.getDateFormat(context).format(date) + " "
				+ android.text.format.DateFormat.getTimeFormat(context).format(date);
	}

	public static String getCurrentDateTime(Context context) {
		return formatDateTime(context, new Date());
	}

	/** The parts of {@code outer} outside {@code inner}: up to four strips (top, bottom, left, right). */
	public static Rect[] excludeRectangle(Rect outer, Rect inner) {
		Rect in = new Rect(inner);
		if (!in.intersect(outer))
			return new Rect[] { new Rect(outer) };
		ArrayList<Rect> parts = new ArrayList<Rect>();
		Rect[] strips = {
				new Rect(outer.left, outer.top, outer.right, in.top),
				new Rect(outer.left, in.bottom, outer.right, outer.bottom),
				new Rect(outer.left, in.top, in.left, in.bottom),
				new Rect(in.right, in.top, outer.right, in.bottom) };
		for (Rect r : strips)
			if (!r.isEmpty())
				parts.add(r);
		return parts.toArray(new Rect[parts.size()]);
	}

	/** The group that directly holds {@code preference}, searched from {@code root}; null if none. */
	public static PreferenceGroup findParentPreferenceGroup(PreferenceGroup root, Preference preference) {
		for (int i = 0; i < root.getPreferenceCount(); i++) {
			Preference child = root.getPreference(i);
			if (child == preference)
				return root;
			if (child instanceof PreferenceGroup) {
				PreferenceGroup found = findParentPreferenceGroup((PreferenceGroup) child, preference);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	public static void initEvernote(Activity activity) {
		EvernoteManager.getClient(activity, true);
	}

	/** Reads the 40-byte header at the start of an update file: the file's checksum in hex, padded with zeros or spaces. */
	public static String readHeaderName(InputStream stream) throws IOException {
		byte[] header = new byte[40];
		int n = 0;
		for (int r; n < header.length && (r = stream.read(header, n, header.length - n)) > 0; )
			n += r;
		return Utf8Codec.decode(header, 0, n).trim();
	}

	public static void startActivityClearTop(Activity activity, Class<?> target) {
		Intent intent = new Intent(activity, target);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
}
