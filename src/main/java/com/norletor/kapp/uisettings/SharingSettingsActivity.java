/*
 * Builds the sharing settings screen, where the user picks a static or a dynamic share link, sets
 * a password and emails the viewer link. The fragment's setupPreferences loads the XML, stores the
 * key preferences and groups in the activity's fields, and wires them to listener objects that
 * receive both the fragment and the activity. The static accessors, refreshSummaries and shareLink
 * let those listeners reach that state. The fields stay null until setupPreferences runs, so
 * refreshSummaries must only be called after it.
 */
package com.norletor.kapp.uisettings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.Toast;

import com.norletor.kapp.R;

import unnamed.AppUtils;
import unnamed.PasswordChangeListener;
import unnamed.SendLinkClickListener;
import unnamed.SessionManager;
import unnamed.SharingLinkTypeChangeListener;
import unnamed.SharingOffClickListener;
import unnamed.SharingOnClickListener;
import unnamed.StaticLinkChangeListener;
import unnamed.ViewerUrls;

public class SharingSettingsActivity extends BaseSettingsActivity {
	/**
	 * Parent of sendLinkGroup; the send-link group is detached from it while the dynamic link is
	 * chosen.
	 */
	private PreferenceGroup dynamicLinkGroup;
	private PreferenceGroup sendLinkGroup;
	/**
	 * Kept as the inverse of useDynamicLinkPref when the screen is set up.
	 */
	private PrivateCheckBoxPreference useStaticLinkPref;
	private PrivateCheckBoxPreference useDynamicLinkPref;
	private Preference passwordPref;
	private Preference sendLinkPref;

	public static PreferenceGroup getSendLinkGroup(SharingSettingsActivity activity) {
		return activity.sendLinkGroup;
	}

	public static PrivateCheckBoxPreference getDynamicLinkPref(SharingSettingsActivity activity) {
		return activity.useDynamicLinkPref;
	}

	public static PrivateCheckBoxPreference getStaticLinkPref(SharingSettingsActivity activity) {
		return activity.useStaticLinkPref;
	}
	
	public static PreferenceGroup getDynamicLinkGroup(SharingSettingsActivity activity) {
		return activity.dynamicLinkGroup;

	}
   
  // Update the summaries of the password preference and the use static share link preference.
    public static void refreshSummaries(SharingSettingsActivity activity) {
		 // Reads the current settings from the shared SessionManager instance; a null password
		 // shows the no-password text instead.
		 SessionManager.SessionSettings sessionSettings = SessionManager.SessionManagerHolder.getInstance().getSettings();
		 activity.passwordPref.setSummary(sessionSettings.password != null ? sessionSettings.password : activity.getString(R.string.no_password));
		 // Shows the built viewer URL when one exists, otherwise a generic description of static
		 // links.
		 activity.useStaticLinkPref.setSummary(ViewerUrls.hasViewerUrl(activity) ? ViewerUrls.buildViewerUrl(activity) : activity.getString(R.string.static_link_description));
   }

   public static void shareLink(SharingSettingsActivity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type steers the chooser toward email apps.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.send_link_email_subject_without_name));
		// The email body is formatted with the viewer URL as its argument.
		intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.send_link_email_body_without_name, ViewerUrls.buildViewerUrl(activity)));

		// If starting the chooser throws, the exception is caught and a short toast reports that
		// the link could not be sent.
		try {
			activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_link)));
		} catch(Exception e) {
			Toast.makeText(activity, activity.getString(R.string.unable_to_send), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected final BaseSettingsActivity.SettingsFragment createSettings() {
		return new SharingPreferences();
	}

	public static final class SharingPreferences extends BaseSettingsActivity.SettingsFragment {
		@Override
		public final void setupPreferences(BaseSettingsActivity activity) {
			SharingSettingsActivity sharingActivity = (SharingSettingsActivity) activity;

			addPreferencesFromResource(R.xml.pref_settings_sharing);
			// These casts require the XML to declare both keys as PrivateCheckBoxPreference.
			sharingActivity.useStaticLinkPref = (PrivateCheckBoxPreference) findPreference(getString(R.string.pref_key_use_static_link));
			sharingActivity.passwordPref = findPreference(getString(R.string.pref_key_password));
			sharingActivity.sendLinkPref = findPreference(getString(R.string.pref_key_send_link));
			sharingActivity.sendLinkGroup = AppUtils.findParentPreferenceGroup(getPreferenceScreen(),
	                                                                      sharingActivity.sendLinkPref);
			// dynamicLinkGroup is found as the parent of sendLinkGroup, so it has to be looked up
			// after sendLinkGroup is stored.
			sharingActivity.dynamicLinkGroup = AppUtils.findParentPreferenceGroup(
	                getPreferenceScreen(),
					SharingSettingsActivity.getSendLinkGroup(sharingActivity));
			sharingActivity.useDynamicLinkPref = (PrivateCheckBoxPreference) findPreference(
	                getString(R.string.pref_key_use_dynamic_link));
			// Forces the static box to the opposite of the dynamic one, so exactly one of them is
			// checked when the screen opens.
			SharingSettingsActivity.getStaticLinkPref(sharingActivity).setChecked(
					!SharingSettingsActivity.getDynamicLinkPref(sharingActivity)
							.isChecked());

			// With a dynamic link the send-link group is taken off the screen; with a static link
			// it stays visible.
			if(SharingSettingsActivity.getDynamicLinkPref(sharingActivity).isChecked()) {
				SharingSettingsActivity.getDynamicLinkGroup(sharingActivity).removePreference(
						SharingSettingsActivity.getSendLinkGroup(sharingActivity));
			}

			// Each check box gets a click listener and a change listener; all of them receive this
			// fragment and the activity so they can use the static helpers.
			SharingSettingsActivity.getDynamicLinkPref(sharingActivity)
					.setOnPreferenceClickListener(
					new SharingOffClickListener(this, sharingActivity));
			SharingSettingsActivity.getDynamicLinkPref(sharingActivity)
					.setOnPreferenceChangeListener(
							new SharingLinkTypeChangeListener(this, sharingActivity));
			SharingSettingsActivity.getStaticLinkPref(sharingActivity)
					.setOnPreferenceClickListener(
							new SharingOnClickListener(this, sharingActivity));
			SharingSettingsActivity.getStaticLinkPref(sharingActivity)
					.setOnPreferenceChangeListener(
							new StaticLinkChangeListener(this, sharingActivity));

			sharingActivity.passwordPref.setOnPreferenceChangeListener(
					new PasswordChangeListener(this, sharingActivity));

			sharingActivity.sendLinkPref.setOnPreferenceClickListener(
					new SendLinkClickListener(this, sharingActivity));

			// Runs last because it dereferences passwordPref and useStaticLinkPref, which are
			// assigned above.
			SharingSettingsActivity.refreshSummaries(sharingActivity);
		}

		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
