/*
 * Shows the soft keyboard for a dialog's password field once the dialog is on screen, using the
 * input method service from the layout's context.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.norletor.kapp.liveboard.ConnectionLayout;

/**
 * Show the soft keyboard when the dialog is shown.
 */
public final class PasswordFieldShowListener implements DialogInterface.OnShowListener {

    final ConnectionLayout layout;
    final EditText passwordField;

    public PasswordFieldShowListener(
            final ConnectionLayout layout, final EditText passwordField) {
        this.layout = layout;
        this.passwordField = passwordField;
    }

    @Override
    public final void onShow(final DialogInterface dialog) {
        final InputMethodManager imm =
                (InputMethodManager) layout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The request is made from onShow because showSoftInput needs a view that is displayed.
        // SHOW_IMPLICIT marks the request as not explicitly made by the user.
        imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
    }

}
