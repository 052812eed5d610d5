package com.norletor.kapp.uisettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.norletor.kapp.R;

import unnamed.EncryptedSharedPreferences;
import unnamed.EditPasswordCheckedListener;
import unnamed.EditPasswordTextWatcher;
import unnamed.EditPasswordUpdateRunnable;

/**
 * The session password, kept in the app's private store ({@link EncryptedSharedPreferences}): a dialog with a
 * "password" switch that enables the field; OK is enabled while the field has text or the switch is off.
 * Switched off, the password is cleared ("").
 */
public class EditPasswordPreference extends DialogPreference {
	private CompoundButton usePassword;
	private EditText passwordField;

	public EditPasswordPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static EditText getPasswordField(EditPasswordPreference preference) {
		return preference.passwordField;
	}

	public static void focusField(EditPasswordPreference preference) {
		preference.passwordField.requestFocus();
	}

	public static void setPositiveEnabled(EditPasswordPreference preference, boolean enabled) {
		((AlertDialog) preference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
	}

	@Override
	public SharedPreferences getSharedPreferences() {
		return EncryptedSharedPreferences.getInstance(getContext());
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		usePassword = new CheckBox(getContext());
		usePassword.setText(R.string.password);
		passwordField = new EditText(getContext());
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(usePassword);
		layout.addView(passwordField);
		return layout;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		String password = getSharedPreferences().getString(getKey(), "");
		usePassword.setChecked(!TextUtils.isEmpty(password));
		passwordField.setText(password);
		passwordField.setEnabled(usePassword.isChecked());
		usePassword.setOnCheckedChangeListener(new EditPasswordCheckedListener(this));
		passwordField.addTextChangedListener(new EditPasswordTextWatcher(this));
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		if (usePassword.isChecked()) {
			passwordField.post(new EditPasswordUpdateRunnable(this));
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		String password = usePassword.isChecked() ? passwordField.getText().toString() : "";
		if (positiveResult && callChangeListener(password)) {
			getSharedPreferences().edit().putString(getKey(), password).commit();
		}
	}
}
