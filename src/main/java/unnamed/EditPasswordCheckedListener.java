/*
 * Enables or disables the password field of an EditPasswordPreference as a checkbox changes, and
 * sets the positive button to match; EditPasswordTextWatcher keeps that button current while
 * typing.
 */
package unnamed;

import android.text.TextUtils;
import android.widget.CompoundButton;

import com.norletor.kapp.uisettings.EditPasswordPreference;

public final class EditPasswordCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final EditPasswordPreference preference;

    public EditPasswordCheckedListener(EditPasswordPreference preference) {
        this.preference = preference;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        if (z) {
            EditPasswordPreference.getPasswordField(preference).setEnabled(true);
            EditPasswordPreference.focusField(preference);
            // With the field on, the button is usable only once the field holds text.
            EditPasswordPreference.setPositiveEnabled(preference, !TextUtils.isEmpty(EditPasswordPreference.getPasswordField(preference).getText()));
            return;
        }
        // Focus is dropped before the field is disabled, and the button is then enabled whatever
        // the field holds.
        EditPasswordPreference.getPasswordField(preference).clearFocus();
        EditPasswordPreference.getPasswordField(preference).setEnabled(false);
        EditPasswordPreference.setPositiveEnabled(preference, true);
    }
}
