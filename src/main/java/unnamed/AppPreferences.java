package unnamed;

import android.content.Context;

/** The app's encrypted preference store ({@link EncryptedSharedPreferences}) under the name most callers use. */
public final class AppPreferences extends EncryptedSharedPreferences {
	private AppPreferences(Context context) {
		super(context, resolveContext(context).getSharedPreferences(getPreferencesName(), 0));
	}

	public static AppPreferences getInstance(Context context) {
		return new AppPreferences(context);
	}

	public static AppPreferences get(Context context) {
		return getInstance(context);
	}
}
