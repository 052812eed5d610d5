/*
 * Enables the password dialog's positive button only while the password field holds text, checked
 * again after every edit.
 */
package unnamed;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.norletor.kapp.uisettings.EditPasswordPreference;

public final class EditPasswordTextWatcher implements TextWatcher {
    final EditPasswordPreference preference;

    public EditPasswordTextWatcher(EditPasswordPreference preference) {
        this.preference = preference;
    }

    /**
     * Only the finished text matters, so the two earlier hooks do nothing.
     */
    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable s) {
        // Deleting the last character leaves an empty text, which disables the button.
        EditPasswordPreference.setPositiveEnabled(preference, !TextUtils.isEmpty(s));
    }
}
