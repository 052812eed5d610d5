/*
 * Runnable that puts focus on the password field of an EditPasswordPreference, then enables the
 * positive button only while that field holds text.
 */
package unnamed;

import android.text.TextUtils;

import com.norletor.kapp.uisettings.EditPasswordPreference;

public final class EditPasswordUpdateRunnable implements Runnable {
    final EditPasswordPreference preference;

    public EditPasswordUpdateRunnable(EditPasswordPreference preference) {
        this.preference = preference;
    }

    @Override
    public final void run() {
        EditPasswordPreference.focusField(preference);
        // TextUtils.isEmpty treats null and zero-length text alike, so either case leaves the
        // button disabled.
        EditPasswordPreference.setPositiveEnabled(preference, !TextUtils.isEmpty(EditPasswordPreference.getPasswordField(preference).getText()));
    }
}
