/*
 * Retries a password-protected guest session. It reads the typed password and checks that the
 * presenter's guest listener reported a wrong password. It then ends the current session and opens
 * a new one for the same session id.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import com.norletor.kapp.liveboard.ConnectionLayout;

/**
 * Disconnect and reconnect with the entered password when the dialog button is pressed.
 */
public final class PasswordRetryClickListener implements DialogInterface.OnClickListener {

    final ConnectionLayout layout;
    final EditText passwordField;

    public PasswordRetryClickListener(final ConnectionLayout layout, final EditText passwordField) {
        this.layout = layout;
        this.passwordField = passwordField;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final String password = passwordField.getText().toString();
        final SessionPresenter connection = layout.connection;
        Logger.d(SessionPresenter.TAG, "reconnectToWebServiceWithPasswordRequested");
        // These asserts state the precondition: a guest listener exists and its last error is
        // WRONG_PASSWORD.
        Asserts.assertNotNull(null, connection.guestListener);
        Asserts.equal(null, SessionPresenter.SessionError.WRONG_PASSWORD, connection.guestListener.sessionError);
        // The id is read before disconnect so the new session uses it. disconnect takes false
        // here, unlike the true passed by the other dialog handlers.
        final String address = connection.guestSessionId;
        connection.disconnect(false);
        connection.newGuestSession(address, password);
    }

}
