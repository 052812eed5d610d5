/*
 * Turns each session PresentationInfo update into a foreground notification for SessionService, or
 * stops that service. onPresentationInfo stores the state, then picks a title, a small icon, body
 * text and a large icon from the board and shared-session connection flags, asking
 * getWarningStringId whether the board reports a problem. A notification is built only when all
 * four resources are nonzero, which happens only when a board is connected without a connection
 * problem. It is handed to the service as an intent extra; in every other case the service is
 * stopped.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.ContextThemeWrapper;

import com.norletor.kapp.R;
import com.norletor.kapp.SessionService;

public final class SessionNotificationPresenter implements SessionPresenter.PresentationListener {
    private static ContextThemeWrapper themeContext = null;
    /**
     * Starts as an empty PresentationInfo and is replaced on every callback; getWarningStringId
     * reads this field, so it must hold the current update before that method runs.
     */
    private SessionPresenter.PresentationInfo state = new SessionPresenter.PresentationInfo();
    private Context context;

    public SessionNotificationPresenter() {
        // The holder instance is requested before the static AppContext.context is read; the
        // returned value itself is not kept.
        AppContext.Holder.getInstance();
        this.context = AppContext.context;
    }

    /**
     * Maps the board problem's third value to a warning string, with 0 meaning no warning. The
     * result is also 0 when there is no board connection, no board problem, firmware below
     * 16777596, or a code outside -1 and 1 to 6; for example, code 2 on new enough firmware gives
     * use_different_usb_drive, while code 0 or 7 gives 0.
     */
    private int getWarningStringId() {
        int warningStringId = 0;
        if (state.hasBoardConnection && state.boardProblem != null && state.boardInfo.getFirmwareVersion() >= 16777596) {
            switch (state.boardProblem.third) {
                case -1:
                    warningStringId = R.string.contact_technical_support;
                    break;
                case 1:
                    warningStringId = R.string.board_needs_cleaning;
                    break;
                case 2:
                    warningStringId = R.string.use_different_usb_drive;
                    break;
                case 3:
                    warningStringId = R.string.object_blocking_bezel;
                    break;
                case 4:
                    warningStringId = R.string.retry_firmware_update;
                    break;
                case 5:
                    warningStringId = R.string.camera_maintenance_required;
                    break;
                case 6:
                    warningStringId = R.string.board_needs_restart;
                    break;
            }
        }
        return warningStringId;
    }

    @Override
    public final void onPresentationInfo(SessionPresenter.PresentationInfo state) {
        Notification note;
        // Stored first because getWarningStringId reads this.state rather than the parameter.
        this.state = state;
        int titleResId = 0;
        int warningId;
        // Title priority: no board gives 0, then board connection errors, board connecting,
        // shared-session errors or connecting, and finally the viewer count check.
        if (this.state.hasBoardConnection) {
            if (this.state.boardConnectionProblem != null) {
                if (this.state.boardConnecting) {
                    titleResId = R.string.bluetooth_failed;
                } else {
                    titleResId = R.string.bluetooth_lost;
                }
            } else if (this.state.boardConnecting) {
                titleResId = R.string.bluetooth_connecting;
            } else {
                if (this.state.hasSharedSessionConnection) {
                    if (this.state.sharedSessionConnectionProblem != null) {
                        if (this.state.boardConnecting) {
                            titleResId = R.string.internet_failed;
                        } else {
                            titleResId = R.string.internet_lost;
                        }
                    } else if (this.state.sharedSessionConnecting) {
                        titleResId = R.string.bluetooth_connected;
                    } else {
                        int joinCount = this.state.joinCount;
                        int maxViewers = this.state.maxViewers;
                        // Reaching the limit counts as full; for example, 10 joined with a maximum
                        // of 10 shows max_viewers.
                        if (joinCount >= maxViewers) {
                            titleResId = R.string.max_viewers;
                        } else {
                            titleResId = R.string.notification_heading_currently_sharing;
                        }
                    }
                } else {
                    titleResId = R.string.bluetooth_connected;
                }
            }
        } else {
            titleResId = 0;
        }
        int iconId;
        // The small icon is error for a board connection problem, otherwise warning or ok
        // depending on whether a board warning applies.
        if (!this.state.hasBoardConnection) {
            iconId = 0;
        } else if (this.state.boardConnectionProblem != null) {
            iconId = R.drawable.notification_error;
        } else {
            warningId = getWarningStringId();
            if (warningId != 0) {
                iconId = R.drawable.notification_warning;
            } else {
                iconId = R.drawable.notification_ok;
            }
        }
        int textResId;
        // Text is zero whenever there is no board or the board connection has a problem, so no
        // notification is built in those cases.
        if (!this.state.hasBoardConnection || this.state.boardConnectionProblem != null) {
            textResId = 0;
        } else {
            textResId = R.string.notification_body_text;
        }
        boolean lpOrHigher;
        // API levels 20 and above get the dark large icon variants.
        if (Build.VERSION.SDK_INT > 19) {
            lpOrHigher = true;
        } else {
            lpOrHigher = false;
        }
        int largeIconResId;
        if (!this.state.hasBoardConnection) {
            largeIconResId = 0;
        } else if (this.state.boardConnectionProblem != null) {
            if (lpOrHigher) {
                largeIconResId = R.drawable.notification_error_dark;
            } else {
                largeIconResId = R.drawable.notification_error;
            }
        } else if (this.state.hasSharedSessionConnection && this.state.boardConnectionProblem != null) {
            if (lpOrHigher) {
                largeIconResId = R.drawable.notification_warning_dark;
            } else {
                largeIconResId = R.drawable.notification_warning;
            }
        } else {
            warningId = getWarningStringId();
            if (warningId != 0) {
                if (lpOrHigher) {
                    largeIconResId = R.drawable.notification_warning_dark;
                } else {
                    largeIconResId = R.drawable.notification_warning;
                }
            } else {
                if (lpOrHigher) {
                    largeIconResId = R.drawable.notification_ok_dark;
                } else {
                    largeIconResId = R.drawable.notification_ok;
                }
            }
        }
        // All four resources must be nonzero; a zero from any step yields no notification, and the
        // service is stopped below.
        if (titleResId != 0 && iconId != 0 && textResId != 0 && largeIconResId != 0) {
            Notification.Builder nb = new Notification.Builder(this.context);
            if (titleResId != 0) {
                String titleResString;
                if (titleResId == R.string.max_viewers) {
                    // max_viewers is a format string that takes maxViewers as its argument.
                    titleResString = this.context.getString(titleResId, new Object[]{this.state.maxViewers});
                } else {
                    titleResString = this.context.getString(titleResId);
                }
                nb.setContentTitle(titleResString);
            }

            if (iconId != 0) {
                nb.setSmallIcon(iconId);
            }
            if (textResId != 0) {
                nb.setContentText(this.context.getText(textResId));
            }
            PackageManager pm = this.context.getPackageManager();
            // Tapping the notification opens the app's launch activity, looked up by package name;
            // the request code and flags are both 0.
            Intent notificationIntent = pm.getLaunchIntentForPackage("com.norletor.kapp");
            nb.setContentIntent(PendingIntent.getActivity(this.context, 0, notificationIntent, 0));
            note = nb.build();
            // The large icon is set on the built notification's content view at the platform's
            // standard icon id, not through the builder.
            if (largeIconResId != 0) {
                note.contentView.setImageViewResource(android.R.id.icon, largeIconResId);
            }
        } else {
            note = null;
        }
        // The service is started with the new notification on every update that produces one, so
        // it receives each change under the foreground-notification extra key.
        if (note != null) {
            Intent intent = new Intent(this.context, SessionService.class);
            intent.putExtra("com.norletor.kapp.intent.extra.SERVICE_FOREGROUND_NOTIFICATION", note);
            this.context.startService(intent);
        } else {
            this.context.stopService(new Intent(this.context, SessionService.class));
        }
    }
}
