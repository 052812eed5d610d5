/*
 * An abstract Android layout that listens for presentation-state updates from a SessionPresenter
 * and turns board and shared-session problems into modal alert dialogs. onPresentationInfo stores
 * each new state. Only while the layout is visible, the activity is not finishing and the
 * disconnect dialog is closed does it pick one problem to show: hosts see board problems first,
 * guests see session problems first. showConnectionError and showStatusDialog share currentDialog
 * and lastShownReason so an unchanged reason does not rebuild the dialog. Board-loss cases count
 * attempts in retryCount and either reconnect silently or show a retry dialog. Disconnect requests
 * pass through showFirmwareOrDisconnect, which may first offer a pending firmware update.
 */
package com.norletor.kapp.liveboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.InputType;
import android.util.Pair;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norletor.kapp.App;
import com.norletor.kapp.LiveBoardActivity;
import com.norletor.kapp.R;

import unnamed.EncryptedSharedPreferences;
import unnamed.AppUtils;
import unnamed.BluetoothEnableClickListener;
import unnamed.CancelDialogClickListener;
import unnamed.ConfirmReconnectClickListener;
import unnamed.ConnectAfterDialogClickListener;
import unnamed.ConnectionRetryClickListener;
import unnamed.DcbUpdateDialogClickListener;
import unnamed.DialogCancelListener;
import unnamed.DialogDismissListener;
import unnamed.DismissConnectClickListener;
import unnamed.DismissConnectClickListener2;
import unnamed.DismissConnectClickListener3;
import unnamed.DismissConnectClickListener4;
import unnamed.AnalyticsEventLogger;
import unnamed.InternetSettingsClickListener;
import unnamed.Logger;
import unnamed.PasswordFieldShowListener;
import unnamed.PasswordRetryClickListener;
import unnamed.ReconnectDialogClickListener;
import unnamed.ReconnectDialogClickListener2;
import unnamed.ReconnectDialogClickListener3;
import unnamed.ReconnectDialogClickListener4;
import unnamed.RefreshDialogClickListener;
import unnamed.RetryConnectClickListener;
import unnamed.RetryDialogClickListener;
import unnamed.SaveUriClickListener;
import unnamed.SessionPresenter;
import unnamed.StringValidator;

/**
 * The layout starts GONE, and every update that arrives while it is not VISIBLE only dismisses
 * dialogs, so a subclass must make it visible before any problem is shown.
 */
public abstract class ConnectionLayout extends RelativeLayout implements SessionPresenter.PresentationListener {

    /**
     * Used to test isFinishing before showing dialogs and as the context for the password field;
     * listener classes reach it through getLiveBoardActivity.
     */
    private LiveBoardActivity activity;
    public SessionPresenter connection;
    /**
     * Starts as a default PresentationInfo so that showDisconnectDialog and RetryDialogAction can
     * read isHost and boardInfo before the first update; each onPresentationInfo replaces the
     * whole object.
     */
    public SessionPresenter.PresentationInfo state = new SessionPresenter.PresentationInfo();
    private final String tag = getClass().getSimpleName();
    /**
     * Counts consecutive board-loss updates across calls to showStatusDialog; it is reset to 0
     * only when the count passes the allowed attempts and the retry dialog is used.
     */
    private int retryCount;

    private AlertDialog disconnectDialog;
    private AlertDialog sessionEndedDialog;
    /**
     * Holds the single error dialog for both show methods; RetryDialogAction fills in this dialog
     * rather than creating its own.
     */
    protected AlertDialog currentDialog;
    /**
     * Holds either a SessionError or a board problem value and is compared by identity, so a
     * repeated update with the same reason keeps the open dialog instead of recreating it.
     */
    private Object lastShownReason = null;

    interface ConnectionAction {
        void perform();
    }

    /**
     * Fills the dialog already created by showStatusDialog but does not show it; showStatusDialog
     * calls show after its switch.
     */
    public final class RetryDialogAction implements ConnectionAction {
        public final ConnectionLayout layout = ConnectionLayout.this;

        private RetryDialogAction() {
        }

        @Override
        public final void perform() {
            // A non-null boardInfo means the board had connected before, so the title reports a
            // lost connection instead of a failure to connect.
            boolean firmwareExists = (state.boardInfo != null);

            Uri scannedDeviceUri = StringValidator.parseUri(AppUtils.getLastScannedQrData());
            // The retry count preference defaults to 1 and is only handed to both button listeners
            // together with the last scanned URI.
            int maxRetryCount = EncryptedSharedPreferences.getInstance(App.getInstance()).getInt(
                    App.getInstance().getString(R.string.pref_key_app_retry_count), 1);

            String failedConnectTitle = getLocalizedString((firmwareExists) ? R.string.bluetooth_connection_lost_title_case
                    : R.string.board_connection_problem_dialog_title_failed_to_connect);
            String failedConnectMessage = getLocalizedString(R.string.board_connection_problem_dialog_message_board_powered_off_or_out_of_range);
            currentDialog.setTitle(failedConnectTitle);
            currentDialog.setMessage(failedConnectMessage);
            currentDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    getLocalizedString(R.string.retry), new SaveUriClickListener(this, scannedDeviceUri, maxRetryCount));
            currentDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    getLocalizedString(android.R.string.cancel), new ConnectionRetryClickListener(this, scannedDeviceUri, maxRetryCount, firmwareExists));
        }
    }

    /**
     * Asks the presenter to reconnect without any UI; showStatusDialog then drops the dialog it
     * created, so nothing is shown.
     */
    final class ReconnectAction implements ConnectionAction {

        private ReconnectAction() {
        }

        @Override
        public final void perform() {
            connection.reconnectBoard2();
        }
    }

    /**
     * The Activity is the context for the view and the two fixed dialogs, while the
     * LiveBoardActivity is stored separately; both dialogs are built once here and reused on every
     * show.
     */
    public ConnectionLayout(Activity activity, LiveBoardActivity liveBoardActivity, SessionPresenter connection){
        super(activity);

        this.activity = liveBoardActivity;
        this.connection = connection;

        this.disconnectDialog = (new AlertDialog.Builder(activity)).create();
        // The negative button has a null listener, so pressing it just closes the dialog; the
        // cancel and dismiss listeners still run.
        this.disconnectDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    this.getLocalizedString(R.string.disconnect),
                    new ConfirmReconnectClickListener(this, connection));
        this.disconnectDialog.setButton(
                AlertDialog.BUTTON_NEGATIVE,
                this.getLocalizedString(android.R.string.cancel),
                (DialogInterface.OnClickListener)null);
        this.disconnectDialog.setOnCancelListener(new DialogCancelListener(this));
        this.disconnectDialog.setOnDismissListener(new DialogDismissListener(this));

        // Create dialog for host expired event.
        this.sessionEndedDialog = (new AlertDialog.Builder(activity)).create();
        // Made non-cancelable so the user must press OK, which hands off to
        // ConnectAfterDialogClickListener with the presenter.
        this.sessionEndedDialog.setTitle(R.string.session_has_ended_title_case);
        String messageString = getLocalizedString(R.string.host_lost_session_expired);
        sessionEndedDialog.setMessage(messageString);
        sessionEndedDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getLocalizedString(android.R.string.ok),
                new ConnectAfterDialogClickListener(this, this.connection));
        sessionEndedDialog.setCancelable(false);

        // Start hidden
        super.setVisibility(GONE);

    }

    /**
     * Static accessor that lets listener classes outside this type reach the private activity.
     */
    public static LiveBoardActivity getLiveBoardActivity(ConnectionLayout layout) {
        return layout.activity;
    }

    private void showConnectionError(SessionPresenter.SessionError sessionError) {
        // The toast runs before the early return, so a server error shows a toast on every update
        // even when its dialog is already open.
        if( SessionPresenter.SessionError.INTERNAL_SERVER_ERROR == sessionError ){
            Toast.makeText(App.getInstance().getApplicationContext(), getLocalizedString(R.string.sharing_server_error), Toast.LENGTH_SHORT).show();
        }

        // Same reason while a dialog exists means nothing changes; a different reason dismisses
        // the old dialog before a new one replaces it.
        if (currentDialog != null) {
            if (lastShownReason == sessionError)
                return;
            currentDialog.dismiss();
        }

        lastShownReason = sessionError;

        currentDialog = (new AlertDialog.Builder(getContext())).create();
        currentDialog.setCancelable(false);

        switch (sessionError) {
            case SESSION_NOT_FOUND:
            case INTERNAL_ERROR:
                currentDialog.setTitle(R.string.session_has_ended_title_case);
                currentDialog.setMessage(getLocalizedString(R.string.host_lost_session_expired));
                currentDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getLocalizedString(android.R.string.ok),
                        new ReconnectDialogClickListener3(this));
                break;
            case SESSION_EXPIRED:
                // A host is told that sharing stopped; a guest gets the expired-session message
                // with no title and a different OK listener.
                if (state.isHost) {
                    currentDialog.setTitle(R.string.real_time_sharing_stopped_title_case);
                    currentDialog.setMessage(getLocalizedString(R.string.real_time_sharing_stopped_guests_lost));
                    currentDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                            getLocalizedString(android.R.string.ok),
                            new RefreshDialogClickListener(this));
                } else {
                    currentDialog.setMessage(getLocalizedString(R.string.host_lost_session_expired));
                    currentDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                            getLocalizedString(android.R.string.ok),
                            new ReconnectDialogClickListener4(this));
                }
                break;
            case NETWORK_NOT_FOUND:
            case SERVICE_NOT_FOUND:
                // Both cases share the Settings and Cancel buttons; only the title and message
                // differ.
                if (sessionError == SessionPresenter.SessionError.SERVICE_NOT_FOUND) {
                    currentDialog.setTitle(R.string.internet_unreachable_title_case);
                    currentDialog.setMessage(getLocalizedString(R.string.internet_unreachable_description));
                } else {
                    currentDialog.setTitle(R.string.internet_connection_required_title_case);
                    currentDialog.setMessage(getLocalizedString(R.string.check_network_settings));
                }
                currentDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getLocalizedString(R.string.settings),
                        new InternetSettingsClickListener(this));
                currentDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                        getLocalizedString(android.R.string.cancel),
                        new RetryDialogClickListener(this));
                break;
            case WRONG_PASSWORD:
                // The password input type hides the characters and the no-suggestions flag keeps
                // them out of the keyboard's suggestions; the OK listener and the show listener
                // both receive this field.
                final EditText editText =new EditText(activity);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                currentDialog.setTitle(R.string.session_password_required_title);
                currentDialog.setMessage(getLocalizedString(R.string.session_password_required));
                currentDialog.setView(editText);
                currentDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getLocalizedString(android.R.string.ok),
                        new PasswordRetryClickListener(this, editText));
                currentDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                        getLocalizedString(android.R.string.cancel),
                        new ReconnectDialogClickListener2(this));
                currentDialog.setOnShowListener(new PasswordFieldShowListener(this, editText));
                break;
            case SESSION_IS_FULL:
                currentDialog.setTitle(R.string.session_is_full_title_case);
                currentDialog.setMessage(getLocalizedString(R.string.please_contact_presenter));
                currentDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getLocalizedString(R.string.disconnect),
                        new ReconnectDialogClickListener(this));
                break;

        }

        lastShownReason = sessionError;
        currentDialog.show();
    }

    private void showStatusDialog()     {
        if (currentDialog != null) {
            // Same deduplication as showConnectionError, keyed on the board problem instead of a
            // session error.
            if (lastShownReason == state.boardConnectionProblem)
                return;
            currentDialog.dismiss();
        }

        lastShownReason = state.boardConnectionProblem;
        currentDialog = (new AlertDialog.Builder(getContext())).create();
        currentDialog.setCancelable(false);

        switch (state.boardConnectionProblem) {
            case WORKSPACE_REJECTED:
                currentDialog.setTitle(R.string.board_not_supported_title);
                currentDialog.setMessage(getLocalizedString(R.string.board_needs_upgrade_cant_join_as_guest_message));
                currentDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getLocalizedString(R.string.disconnect),
                        new DismissConnectClickListener3(this));
                currentDialog.show();
                break;
            case NON_PANCAN_BOARD:
                Logger.debug(tag, "non pancanboard, showing error dialog");
                currentDialog.setTitle(R.string.board_not_supported_title);
                currentDialog.setMessage(getLocalizedString(R.string.board_needs_host_upgrade_cant_join_as_guest_message));
                currentDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getLocalizedString(R.string.disconnect),
                        new DismissConnectClickListener4(this));
                currentDialog.show();
                break;

            case NOT_FOUND:
            case CONNECTION_LOST:
            case INTERNAL_ERROR:
                //Event tracking
                boolean firmwareExists = (state.boardInfo != null);

                // Auto reconnect defaults to on when the preference has never been set.
                boolean isAutomaticBoardReconnectEnabled = EncryptedSharedPreferences.getInstance(App.getInstance()).getBoolean(this.getLocalizedString(R.string.pref_key_enable_auto_reconnect), true);

                Uri scannedDeviceUri = StringValidator.parseUri(AppUtils.getLastScannedQrData());
                // Analytics run only when the last scanned QR data parses to a URI. With boardInfo
                // this counts as a dropped connection; without it this counts as a failed first
                // connection, which also turns off silent reconnects and logs the board id taken
                // from the URI's last path segment.
                if (scannedDeviceUri != null) {
                    if(firmwareExists){
                        AnalyticsEventLogger.trackDisconnect(AnalyticsEventLogger.EventValue.REASON_DROPPED, scannedDeviceUri, state.isHost, state.isAnalog);

                    } else {
                        isAutomaticBoardReconnectEnabled = false;

                        String deviceId = scannedDeviceUri.getLastPathSegment();

                        AnalyticsEventLogger.trackEventWithData(App.getInstance(), R.string.action_failed_to_connect,
                                new Pair<Integer, Object>(R.string.label_board_id, deviceId));

                    }
                }

                // Example with auto reconnect on: updates 1 to 3 raise retryCount to 1..3, which
                // is at most 3, so they reconnect silently; the 4th makes it 4, shows the retry
                // dialog and resets it to 0, so the 5th starts a new cycle. With it off, the limit
                // is 0, so every update shows the dialog.
                int numberOfReconnectAttempts = isAutomaticBoardReconnectEnabled ? 3 : 0;
                ConnectionAction action;
                if (++retryCount <= numberOfReconnectAttempts) {
                    action = new ReconnectAction();
                } else {
                    action = new RetryDialogAction();
                    retryCount = 0;
                }
                action.perform();
                // The freshly created dialog is abandoned unshown, and lastShownReason is cleared
                // so the next update with the same problem is not suppressed by deduplication and
                // can advance the count.
                if (action instanceof ReconnectAction) {
                    currentDialog = null;
                    lastShownReason = null;
                    return;
                }

                break;
            case BLUETOOTH_NOT_ENABLED:
                currentDialog.setTitle(R.string.bluetooth_is_required_title_case);
                currentDialog.setMessage(getLocalizedString(R.string.bluetooth_is_required_description));
                currentDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getLocalizedString(R.string.enable),
                        new BluetoothEnableClickListener(this));
                currentDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                        getLocalizedString(android.R.string.cancel),
                        new DismissConnectClickListener(this));
                // A disable is tracked as a disconnect only if a board had been connected, shown
                // by a non-null boardInfo.
                if(state != null && state.boardInfo != null) {
                    AnalyticsEventLogger.trackDisconnect(AnalyticsEventLogger.EventValue.REASON_BT_DISABLED, StringValidator.parseUri(AppUtils.getLastScannedQrData()), state.isHost, state.isAnalog);
                }
                break;
            case TWO_WAY_INK_NOT_SUPPORTED:
                currentDialog.setTitle(R.string.board_not_supported_title);
                // A non-null host password selects the continue-error text; otherwise the message
                // says the board type is required.
                if(state.hostPassword != null) {
                    currentDialog.setMessage(getLocalizedString(R.string.kapp_dcb_continue_error));
                } else {
                    currentDialog.setMessage(getLocalizedString(R.string.kapp_iq_board_required));
                }
                currentDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getLocalizedString(R.string.disconnect),
                        new DismissConnectClickListener2(this));
                AnalyticsEventLogger.trackEventWithData(App.getInstance(), R.string.action_continue_failed,
                        new Pair<Integer, Object>(R.string.label_source, state.snapshotName));

                currentDialog.show();

                break;
            case ALREADY_IN_USE:
                currentDialog.setTitle(getLocalizedString(R.string.board_in_use_title));
                currentDialog.setMessage(getLocalizedString(R.string.board_in_use));
                currentDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getLocalizedString(android.R.string.ok),
                        new CancelDialogClickListener(this));

                break;

        }

        // Shows the dialog for every case that reaches this point, including the retry dialog
        // filled in by RetryDialogAction.
        currentDialog.show();
    }

    /**
     * The dialog reference is kept but the reason is cleared, so the next problem, even the same
     * one, builds a fresh dialog.
     */
    private void dismissDialog() {
        if (currentDialog != null)
            currentDialog.dismiss();
        lastShownReason = null;
    }

    protected final String getLocalizedString(int resId) {
        return getResources().getString(resId);
    }


    public void requestDisconnect() {
        showFirmwareOrDisconnect();
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void onReset() {
    }

    @Override
    public void onPresentationInfo(SessionPresenter.PresentationInfo newState) {
        state = newState;

        // While the disconnect dialog is open, the activity is finishing or the layout is hidden,
        // any error dialog is dismissed instead.
        if (!disconnectDialog.isShowing() && !activity.isFinishing() && getVisibility() == VISIBLE) {
            // Hosts check board problems before session problems; guests check session problems,
            // then the ended flag, then a general connection issue, and only then board problems.
            if (state.isHost) {
                if (state.boardConnectionProblem != null)
                    showStatusDialog();
                else if (state.sharedSessionConnectionProblem != null)
                    showConnectionError(state.sharedSessionConnectionProblem);
                else
                    dismissDialog();
            } else {
                if (state.sharedSessionConnectionProblem != null)
                    showConnectionError(state.sharedSessionConnectionProblem);
                else if (state.sharedSessionEnded) {
                    // The reused session-ended dialog is shown only if it is not already showing,
                    // so repeated updates do not stack it; it bypasses currentDialog and its
                    // deduplication.
                    if (!sessionEndedDialog.isShowing())
                        sessionEndedDialog.show();
                } else if (state.sharedSessionConnectionIssue) {
                    // A general connection issue without a specific error is presented as the
                    // internet-unreachable dialog.
                    showConnectionError(SessionPresenter.SessionError.SERVICE_NOT_FOUND);
                } else if (state.boardConnectionProblem != null)
                    showStatusDialog();
                else
                    dismissDialog();
            }
        }
        else
            dismissDialog();
    }

    public final void showDisconnectDialog() {
        // Guests always get the conversation text. Hosts get text chosen by joinCount: for
        // example, joinCount 2 picks the with-viewers text and 0 picks the without-viewers text,
        // and the title is set only for hosts.
        int bodyTextId = R.string.disconnect_from_conversation;

        if (state.isHost) {
            bodyTextId = state.joinCount > 0 ?
                    R.string.disconnect_from_capture_board_body_text_with_viewers :
                    R.string.disconnect_from_capture_board_body_text_without_viewers;
            disconnectDialog.setTitle(R.string.session_will_end);
        }


        // Set dialog message.
        String messageString = this.getLocalizedString(bodyTextId);
        disconnectDialog.setMessage(messageString);
        disconnectDialog.show();
    }

    protected final void showFirmwareOrDisconnect(){
        // Only when an update has completed and the board is analog does the firmware prompt
        // replace the disconnect dialog; the prompt is built anew on each call and is not tracked
        // in currentDialog.
        if (App.getInstance().updateState.isComplete() && (this.state.isAnalog)) {
            // create dialog to notify user of the update and request confirmation
            AlertDialog pendingDownloadDialog = (new AlertDialog.Builder(getContext())).create();
            pendingDownloadDialog.setCancelable(false);
            pendingDownloadDialog.setTitle(R.string.disconnect_firmware_update_notification_title);
            pendingDownloadDialog.setMessage(getLocalizedString(R.string.disconnect_firmware_update_notification_text));

            pendingDownloadDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getLocalizedString(R.string.disconnect_firmware_update_notification_not_now), new RetryConnectClickListener(this));
            pendingDownloadDialog.setButton( AlertDialog.BUTTON_POSITIVE, getLocalizedString(R.string.disconnect_firmware_update_notification_restart), new DcbUpdateDialogClickListener(this));

            pendingDownloadDialog.show();
        } else {
            showDisconnectDialog();
        }
    }
}
