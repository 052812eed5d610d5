package com.norletor.kapp.uisettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import unnamed.EncryptedSharedPreferences;

/** A check box kept in the app's private store ({@link EncryptedSharedPreferences}). */
public class PrivateCheckBoxPreference extends CheckBoxPreference {

	public PrivateCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public SharedPreferences getSharedPreferences() {
		return EncryptedSharedPreferences.getInstance(getContext());
	}

	@Override
	protected boolean getPersistedBoolean(boolean defaultReturnValue) {
		return getSharedPreferences().getBoolean(getKey(), defaultReturnValue);
	}

	@Override
	protected boolean persistBoolean(boolean value) {
		return getSharedPreferences().edit().putBoolean(getKey(), value).commit();
	}
}
