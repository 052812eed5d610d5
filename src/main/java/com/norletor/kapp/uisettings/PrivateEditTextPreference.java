package com.norletor.kapp.uisettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import unnamed.EncryptedSharedPreferences;

/** A text setting kept in the app's private store ({@link EncryptedSharedPreferences}). */
public class PrivateEditTextPreference extends EditTextPreference {

	public PrivateEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public SharedPreferences getSharedPreferences() {
		return EncryptedSharedPreferences.getInstance(getContext());
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		return getSharedPreferences().getString(getKey(), defaultReturnValue);
	}

	@Override
	protected boolean persistString(String value) {
		return getSharedPreferences().edit().putString(getKey(), value).commit();
	}
}
