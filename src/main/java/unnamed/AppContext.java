package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.norletor.kapp.App;

/**
 * The app-wide holder of the application Context, lazily initialised from {@link App}.
 */
public final class AppContext {
	public static Context context;

	private AppContext() { }

	public String getString(int resId) {
		return context.getString(resId);
	}

	public static boolean isDebuggable() {
		Holder.ensureInitialized();
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/** The client platform sent to the web services: app name and version, Android version and device. */
	public static String getUserAgent() {
		Holder.ensureInitialized();
		String version = "0";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// keep the placeholder
		}
		return "Kapp/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	public static final class Holder {
		private static final AppContext instance = new AppContext();

		public static AppContext getInstance() {
			ensureInitialized();
			return instance;
		}

		/** Takes the context of the running App (a new one after the Application is created again). */
		public static synchronized void ensureInitialized() {
			Context current = App.getInstance().getApplicationContext();
			if (context != current)
				context = current;
		}
	}
}
