/*
 * Gives a short vibration when the connection state shown for the current session changes,
 * comparing each PresentationInfo with the one before it. Hosts react to the board connection and
 * others to the shared session connection, and each vibration lasts 100 ms through the system
 * vibrator.
 */
package unnamed;

import android.content.Context;
import android.os.Vibrator;

public final class VibratingStateListener implements SessionPresenter.PresentationListener {
  private SessionPresenter.PresentationInfo lastState = new SessionPresenter.PresentationInfo();

  private static void vibrate2() {
    AppContext.Holder.getInstance();
    ((Vibrator) AppContext.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100L);
  }

  @Override
  public final void onPresentationInfo(SessionPresenter.PresentationInfo state) {
    SessionPresenter.PresentationInfo previousState = this.lastState;
    this.lastState = state;
    // A different session object only updates lastState without vibrating, so switching sessions
    // is silent.
    if (state.session == previousState.session) {
      if (state.isHost) {
        if (state.boardConnecting != previousState.boardConnecting) {
          vibrate2();
        } else if (state.boardConnectionProblem != null && state.boardConnectionProblem != previousState.boardConnectionProblem) {
          vibrate2();
        }
      } else if (state.sharedSessionConnecting != previousState.sharedSessionConnecting) {
        vibrate2();
      } else if (state.sharedSessionConnectionProblem != null && state.sharedSessionConnectionProblem != previousState.sharedSessionConnectionProblem) {
        vibrate2();
      }
    }
  }
}
