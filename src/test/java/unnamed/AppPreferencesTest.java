package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.norletor.kapp.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {
	@Test
	public void appStartsFromTheManifestAndRegistersItsAssertionHandler() {
		App app = (App) RuntimeEnvironment.getApplication();
		assertSame(app, App.getInstance());
		// The application context is put into the AppContext holder at start.
		assertSame(app.getApplicationContext(), AppContext.Holder.getInstance().context);
		// a release (non-debuggable) build keeps running after a failed check: AssertionErrorHandler saves it instead
		Asserts.check("registered at start", false);
	}

	@Test
	public void valuesWrittenThroughAppPreferencesAreStoredEncryptedAndReadBackThroughEncryptedSharedPreferences() {
		App app = (App) RuntimeEnvironment.getApplication();
		Set<String> notebooks = new HashSet<String>(Arrays.asList("Work", "Home"));
		// commit() returns true only once the values are written.
		assertTrue(EncryptedSharedPreferences.getInstance(app).edit()
				.putString("pref_key_password", "s3cret-pass")
				.putInt("pref_key_app_retry_count", 3)
				.putLong("board.timestamp", 1420070400123L)
				.putBoolean("pref_key_developer_mode_activated", true)
				.putFloat("scale", 1.5f)
				.putStringSet("notebooks", notebooks)
				.commit());

		// The backing file holds the same six entries, with neither keys nor values in plain text.
		Map<String, ?> stored = app.getSharedPreferences("com.norletor.kapp.private", 0).getAll();
		assertEquals(6, stored.size());
		for (Map.Entry<String, ?> entry : stored.entrySet()) {
			assertFalse(entry.getKey(), entry.getKey().contains("pref_key") || entry.getKey().contains("notebooks"));
			assertFalse(String.valueOf(entry.getValue()).contains("s3cret") || String.valueOf(entry.getValue()).contains("Work"));
		}

		SharedPreferences read = EncryptedSharedPreferences.getInstance(app);
		assertEquals("s3cret-pass", read.getString("pref_key_password", null));
		// Each default differs from the stored value, so a passing check shows the value was read
		// back and not defaulted.
		assertEquals(3, read.getInt("pref_key_app_retry_count", 1));
		assertEquals(1420070400123L, read.getLong("board.timestamp", 0L));
		assertTrue(read.getBoolean("pref_key_developer_mode_activated", false));
		assertEquals(1.5f, read.getFloat("scale", 0f), 0f);
		assertEquals(notebooks, read.getStringSet("notebooks", null));

		// A key never written reads as absent and returns the caller's default, whatever its type.
		assertFalse(read.contains("pref_key_static_link"));
		assertNull(read.getString("pref_key_static_link", null));
		assertEquals(1, read.getInt("pref_key_static_link", 1));
		// Still six entries, so reading adds none.
		assertEquals(6, read.getAll().size());
	}
}
