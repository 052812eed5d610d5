package com.norletor.kapp.uisettings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.evernote.client.android.EvernoteSession;
import com.norletor.kapp.R;

import unnamed.CloudServicesRefreshCallback;
import unnamed.CloudServicesSyncToggleListener;
import unnamed.CloudServicesToggleListener;
import unnamed.DriveAuthManager;
import unnamed.EvernoteLoginClickListener;
import unnamed.EvernoteManager;
import unnamed.GoogleDriveClickListener;

/**
 * Settings → upload services: Evernote and Google Drive. Each service's own screen (the subclasses) signs in
 * and out and picks it as the service that uploads a finished session automatically.
 */
public class CloudServicesScreen extends BaseSettingsActivity {

	@Override
	protected BaseSettingsActivity.SettingsFragment createSettings() {
		return new CloudServicesSettings();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public CloudServicesSettings getSettingsFragment() {
		return (CloudServicesSettings) getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** The Drive sign-in's account picker and token screens, and Evernote's sign-in screen, answer here. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CloudServicesSettings settings = getSettingsFragment();
		if (settings != null) {
			settings.drive.driveAuth.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static class CloudServicesSettings extends BaseSettingsActivity.SettingsFragment {
		/** Default preferences: the id of the service that uploads automatically (none: no auto-upload). */
		public static final String KEY_UPLOAD_SERVICE = "pref_key_upload_service";

		EvernoteService evernote;
		GoogleDriveService drive;
		/** The service this screen signs in and out (none on the list of services). */
		AbstractCloudService manager;

		public static AbstractCloudService getManager(CloudServicesSettings fragment) {
			return fragment.manager;
		}

		@Override
		public void setupPreferences(BaseSettingsActivity activity) {
			evernote = new EvernoteService(this);
			drive = new GoogleDriveService(this);
			drive.attach(activity);
			if (activity instanceof CloudServicesEvernoteScreen || activity instanceof CloudServicesGoogleDriveScreen) {
				manager = activity instanceof CloudServicesEvernoteScreen ? evernote : drive;
				addPreferencesFromResource(R.xml.pref_cloud_service);
				findPreference("signed_in").setOnPreferenceChangeListener(new CloudServicesToggleListener(this));
				findPreference("auto_upload").setOnPreferenceChangeListener(new CloudServicesSyncToggleListener(manager));
				if (manager == drive)
					getPreferenceScreen().removePreference(findPreference(getString(R.string.pref_key_upload_services_evernote_notebooks)));
			} else {
				addPreferencesFromResource(R.xml.pref_cloud_services);
				findPreference("evernote").setOnPreferenceClickListener(new EvernoteLoginClickListener(evernote, evernote.session));
				Preference drivePreference = findPreference("google_drive");
				drivePreference.setOnPreferenceClickListener(new GoogleDriveClickListener(drive, drivePreference));
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			refresh();
		}

		/** Shows each service's sign-in state and whether it uploads automatically. */
		public void refresh() {
			if (manager != null) {
				((CheckBoxPreference) findPreference("signed_in")).setChecked(manager.isSignedIn());
				((CheckBoxPreference) findPreference("auto_upload")).setChecked(manager.cloudId().equals(
						PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(KEY_UPLOAD_SERVICE, null)));
			} else {
				findPreference("evernote").setSummary(evernote.isSignedIn() ? R.string.signed_in : R.string.not_signed_in);
				findPreference("google_drive").setSummary(drive.isSignedIn() ? R.string.signed_in : R.string.not_signed_in);
			}
		}

		/** A cloud service as the settings show it: signed in or not, and picked for auto-upload or not. */
		public abstract static class AbstractCloudService {
			public final CloudServicesSettings settings;

			AbstractCloudService(CloudServicesSettings settings) {
				this.settings = settings;
			}

			public abstract String cloudId();

			public abstract boolean isSignedIn();

			public abstract void signIn(Activity activity);

			public abstract void signOut();

			public void attach(Activity activity) {
			}

			/** Picks the service (by its id; null: none) that uploads a finished session automatically. */
			public void updateSelection(String cloudId) {
				PreferenceManager.getDefaultSharedPreferences(settings.getActivity()).edit()
						.putString(KEY_UPLOAD_SERVICE, cloudId)
						.putBoolean(settings.getString(R.string.pref_key_auto_upload), cloudId != null).commit();
			}

			public void launchActivity(Class target) {
				settings.startActivity(new Intent(settings.getActivity(), target));
			}
		}

		public static final class EvernoteService extends AbstractCloudService {
			public static final String ID = "evernote";
			final EvernoteSession session;

			EvernoteService(CloudServicesSettings settings) {
				super(settings);
				session = EvernoteManager.getSession(settings.getActivity(), true);
			}

			@Override
			public String cloudId() {
				return ID;
			}

			@Override
			public boolean isSignedIn() {
				return session.isLoggedIn();
			}

			@Override
			public void signIn(Activity activity) {
				session.authenticate(activity);
			}

			@Override
			public void signOut() {
				session.logOut(settings.getActivity());
			}
		}

		public static final class GoogleDriveService extends AbstractCloudService {
			public static final String ID = "google_drive";
			public DriveAuthManager driveAuth;

			GoogleDriveService(CloudServicesSettings settings) {
				super(settings);
			}

			@Override
			public String cloudId() {
				return ID;
			}

			@Override
			public void attach(Activity activity) {
				driveAuth = new DriveAuthManager(activity);
			}

			@Override
			public boolean isSignedIn() {
				return DriveAuthManager.hasStoredAccount();
			}

			@Override
			public void signIn(Activity activity) {
				attach(activity);
				driveAuth.authorize(new CloudServicesRefreshCallback(this));
			}

			@Override
			public void signOut() {
				driveAuth.signOut();
			}

			/** The sign-in went through: show it. */
			public void enableService() {
				settings.refresh();
			}
		}
	}
}
