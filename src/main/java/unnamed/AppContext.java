package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.norletor.kapp.App;

/**
 * The app-wide holder of the application Context, lazily initialised from {@link App};
 * callers also reach it as {@link AppInfo} and through three holder names.
 */
public class AppContext {
	public static Context context, appContext, applicationContext;

	AppContext() { }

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
		private static final AppInfo instance = new AppInfo();

		public static AppInfo getInstance() {
			ensureInitialized();
			return instance;
		}

		public static AppInfo get() {
			return getInstance();
		}

		/** Takes the context of the running App (a new one after the Application is created again). */
		public static synchronized void ensureInitialized() {
			Context current = App.getInstance().getApplicationContext();
			if (context != current)
				context = appContext = applicationContext = current;
		}
	}

	public static final class AppContextHolder {
		public static AppInfo getInstance() { return Holder.getInstance(); }
	}

	public static final class SingletonHolder {
		public static AppInfo getInstance() { return Holder.getInstance(); }
	}
}
