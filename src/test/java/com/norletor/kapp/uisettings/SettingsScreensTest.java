package com.norletor.kapp.uisettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norletor.kapp.App;
import com.norletor.kapp.MainActivity;
import com.norletor.kapp.R;
import com.norletor.kapp.TutorialActivity;
import com.norletor.kapp.screens.CustomFeedbackScreen;
import com.norletor.kapp.screens.DiagnosticsInfoScreen;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import server.FeedbackService;
import unnamed.EncryptedSharedPreferences;
import unnamed.SessionManager;
import unnamed.ViewerUrls;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Settings screens put their PreferenceFragment in android.R.id.content. Idling first lets a
     * pending fragment transaction commit so that the lookup finds it.
     */
    private static PreferenceFragment settingsOf(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Taps a preference by key as a user would, then runs whatever the click posted.
     */
    private static void click(Activity activity, String key) {
        PreferenceFragment settings = settingsOf(activity);
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws if nothing was started, so a screen that fails to open fails the test here.
     */
    private static String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The last board's information, as a board connection leaves it (Session2 writes it to SessionManager's store). */
    private static void connectedBoard() {
        ((SharedPreferences) ReflectionHelpers.getField(SessionManager.SessionManagerHolder.getInstance(), "prefs")).edit()
                .putLong("board.timestamp", 1700000000000L)
                .putString("board.id", "0123456789").putBoolean("board.analog", false)
                .putInt("board.width", 1200).putInt("board.height", 900).putString("board.serial", "SN-4711")
                .putLong("board.firmware", 0x01020304L).putLong("board.model", 102449404L).commit();
    }

    @Test
    public void settingsHubEntriesOpenWhatTheyName() {
        SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        click(hub, hub.getString(R.string.pref_key_online_help));
        Intent help = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // The help link is the one built with no arguments.
        assertEquals(ViewerUrls.getHelpUri(null, null, null), help.getData());
        click(hub, hub.getString(R.string.pref_key_where_to_buy));
        assertEquals(ViewerUrls.getResellerUri(), shadowOf(hub).getNextStartedActivity().getData());

        // Parallel arrays: entry i must open screens[i], so keep both in the same length and
        // order.
        int[] keys = {R.string.pref_key_intro_tutorial, R.string.pref_key_about, R.string.pref_key_upload_services,
                R.string.pref_key_advanced_settings, R.string.pref_key_sharing};
        Class<?>[] screens = {TutorialActivity.class, AboutActivity.class, CloudServicesScreen.class,
                AdvancedSettingsActivity.class, SharingSettingsActivity.class};
        for (int i = 0; i < keys.length; i++) {
            click(hub, hub.getString(keys[i]));
            assertEquals(screens[i].getName(), nextScreen(hub));
        }
    }

    /**
     * True if building the settings screen added an analytics hit. Hits pile up across the test,
     * so compare against the count from just before.
     */
    private static boolean openingSettingsSends(List<Map<String, String>> hits) {
        int sent = hits.size();
        Robolectric.buildActivity(SettingsActivity.class).setup();
        return hits.size() > sent;
    }

    @Test
    public void usageDataSwitchStopsAnalyticsAndTheSavedSettingHoldsAfterARestart() {
        AdvancedSettingsActivity advanced = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup().get();
        List<Map<String, String>> hits = EasyTracker.getInstance(advanced).hits;
        SharedPreferences preferences = EncryptedSharedPreferences.getInstance(advanced);
        String key = advanced.getString(R.string.pref_key_usage_data);

        // Usage data starts off, so the first click turns it on and the second turns it off.
        click(advanced, key);
        assertTrue(preferences.getBoolean(key, false));
        assertTrue(openingSettingsSends(hits));
        click(advanced, key);
        assertFalse(preferences.getBoolean(key, true));
        assertFalse(openingSettingsSends(hits));

        // The app's start applies what was saved: on, then off again
        preferences.edit().putBoolean(key, true).commit();
        ((App) advanced.getApplication()).onCreate();
        // The value was written straight to the store, so only App.onCreate can bring it into
        // effect.
        assertTrue(openingSettingsSends(hits));
        preferences.edit().putBoolean(key, false).commit();
        ((App) advanced.getApplication()).onCreate();
        assertFalse(openingSettingsSends(hits));
    }

    @Test
    public void aboutOpensItsLinksAndTenQuickTapsTurnDeveloperModeOnWhoseServerPointsTheServicesThere() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        SharedPreferences preferences = EncryptedSharedPreferences.getInstance(about);
        // The developer mode entry stays hidden until it is activated.
        assertNull(settingsOf(about).findPreference(about.getString(R.string.pref_key_developer_mode)));
        click(about, about.getString(R.string.pref_key_eula));
        assertEquals(ViewerUrls.getLegalUri(), shadowOf(about).getNextStartedActivity().getData());
        click(about, about.getString(R.string.pref_key_ip));
        assertEquals(ViewerUrls.getIpUri(), shadowOf(about).getNextStartedActivity().getData());
        // Nine taps start nothing. The tenth opens the developer screen and stores the activated
        // flag.
        for (int i = 0; i < 9; i++)
            click(about, about.getString(R.string.pref_key_about_app));
        assertNull(shadowOf(about).getNextStartedActivity());
        click(about, about.getString(R.string.pref_key_about_app));
        Intent developerScreen = shadowOf(about).getNextStartedActivity();
        assertEquals(DeveloperModeScreen.class.getName(), developerScreen.getComponent().getClassName());
        assertTrue(preferences.getBoolean(about.getString(R.string.pref_key_developer_mode_activated), false));

        // A static link set before the server changes. Changing the server must drop it, as
        // checked below.
        preferences.edit().putString(about.getString(R.string.pref_key_static_link), "https://sessions.example/12345678").commit();
        DeveloperModeScreen developer = Robolectric.buildActivity(DeveloperModeScreen.class, developerScreen).setup().get();
        EditTextPreference server = (EditTextPreference) settingsOf(developer)
                .findPreference(developer.getString(R.string.pref_key_developer_mode_subdomain));
        // Calling the listener by hand does not persist anything, so setText stores the value
        // afterwards.
        assertTrue(server.getOnPreferenceChangeListener().onPreferenceChange(server, "localhost:8123"));
        server.setText("localhost:8123");

        // localhost becomes the loopback address, and the developer server is reached over plain
        // http.
        assertEquals("http://127.0.0.1:8123", ViewerUrls.buildBaseUrl(developer));
        assertFalse(preferences.contains(developer.getString(R.string.pref_key_static_link)));

        // The app's start turns it off again unless its switch keeps it between restarts
        String activated = about.getString(R.string.pref_key_developer_mode_activated);
        Robolectric.buildActivity(MainActivity.class).create().destroy();
        assertFalse(preferences.getBoolean(activated, true));
        preferences.edit().putBoolean(activated, true)
                .putBoolean(about.getString(R.string.pref_key_developer_mode_saves_between_restarts), true).commit();
        // With the keep-between-restarts switch on, the same start leaves developer mode
        // activated.
        Robolectric.buildActivity(MainActivity.class).create().destroy();
        assertTrue(preferences.getBoolean(activated, false));
    }

    @Test
    public void diagnosticsListsTheLastConnectedBoard() {
        AdvancedSettingsActivity advanced = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup().get();
        connectedBoard();
        click(advanced, advanced.getString(R.string.pref_key_diagnostics));
        Intent next = shadowOf(advanced).getNextStartedActivity();
        assertEquals(DiagnosticsInfoScreen.class.getName(), next.getComponent().getClassName());

        DiagnosticsInfoScreen diagnostics = Robolectric.buildActivity(DiagnosticsInfoScreen.class, next).setup().get();
        ListView list = (ListView) diagnostics.findViewById(R.id.diagnostic_info_list);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            shown.append(((TextView) row.findViewById(R.id.diagnostic_info_item_value)).getText()).append('\n');
        }
        // Six rows for the board stored by connectedBoard(). Values are matched as text anywhere
        // in the list, not per row.
        assertEquals(6, list.getAdapter().getCount());
        assertTrue(shown.toString(), shown.indexOf("0123456789") >= 0 && shown.indexOf("SN-4711") >= 0
                && shown.indexOf("102449404") >= 0 && shown.indexOf("120") >= 0);
    }

    @Test
    public void feedbackReachesTheServiceWithTheBoardsInformation() throws Exception {
        // Port 0 takes any free loopback port; the feedback URL is rewritten to point at it below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        FeedbackService service = new FeedbackService().register(server);
        server.start();
        try {
            SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            connectedBoard();
            click(hub, hub.getString(R.string.pref_key_feedback_support));
            Intent feedback = shadowOf(hub).getNextStartedActivity();
            // The service is reached at the stand-in's address instead of HockeyApp's
            feedback.putExtra("url", feedback.getStringExtra("url").replaceFirst("^https://[^/]+/",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/"));
            CustomFeedbackScreen screen = Robolectric.buildActivity(CustomFeedbackScreen.class, feedback).setup().get();

            ((EditText) screen.findViewById(8194)).setText("Ann");
            ((EditText) screen.findViewById(8196)).setText("ann@example.com");
            ((EditText) screen.findViewById(8198)).setText("Pen lag");
            screen.findViewById(8201).performClick();
            // The feedback is sent in the background. Wait up to 5 s (100 × 50 ms) for the service
            // to record it, idling the main looper so callbacks can run.
            for (int i = 0; i < 100 && service.messages.isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            // Exactly one message, so a duplicate send fails here.
            assertEquals(1, service.messages.size());
            JSONObject message = service.messages.get(0);
            assertEquals("Pen lag", message.getString("subject"));
            // The board's serial and model from connectedBoard() travel in the message text.
            assertTrue(message.getString("text"), message.getString("text").contains("SN-4711")
                    && message.getString("text").contains("102449404"));
        } finally {
            // Stopped in finally so that a failing test still frees the port; existing exchanges
            // get up to 1 s to finish.
            server.stop(1);
        }
    }
}
