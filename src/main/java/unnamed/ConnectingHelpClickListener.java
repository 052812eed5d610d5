/*
 * Opens in-app help for the connecting screen. It builds a help URI from a fixed help text entry,
 * turns it into a string and starts HTMLActivity with it and the localized help title.
 */
package unnamed;

import android.view.View;

import com.norletor.kapp.HTMLActivity;
import com.norletor.kapp.LiveBoardActivity;
import com.norletor.kapp.R;
import com.norletor.kapp.liveboard.ConnectingLayout;

public final class ConnectingHelpClickListener implements View.OnClickListener {

    final ConnectingLayout connectingLayout;
    final LiveBoardActivity activity;

    public ConnectingHelpClickListener(
            final ConnectingLayout connectingLayout, final LiveBoardActivity activity) {
        this.connectingLayout = connectingLayout;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        final LiveBoardActivity activity = this.activity;
        Logger.d("LiveBoardActivity", "showConnectingHelp");
        // The argument 7 selects the help text passed to getHelpUri, and its other two arguments
        // are null.
        HTMLActivity.start(activity,
                ViewerUrls.getHelpUri(StatusText.HelpMessages.helpText(7), null, null).toString(),
                activity.getString(R.string.help));
    }

}
