/*
 * Click handler that reveals the activity's sharing options panel, records two analytics events,
 * then calls requestDisconnect on the layout.
 */
package unnamed;

import android.view.View;

import com.norletor.kapp.LiveBoardActivity;
import com.norletor.kapp.R;
import com.norletor.kapp.liveboard.LiveBoardLayout;

public final class SharingOptionsClickListener implements View.OnClickListener {
    final LiveBoardLayout layout;
    final LiveBoardActivity activity;

    public SharingOptionsClickListener(LiveBoardLayout layout, LiveBoardActivity activity) {
        this.layout = layout;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        LiveBoardActivity activity = this.activity;
        Logger.d("LiveBoardActivity", "sharingOptionsRequested");
        // The fragment is created and committed into its container only once; later clicks reuse
        // the stored instance and only reveal the panel.
        if (activity.sharingPopup == null) {
            activity.sharingPopup = new SharingOptionsFragment();
            activity.getFragmentManager().beginTransaction().replace(R.id.sharing_options_fragment, activity.sharingPopup).commit();
        }
        // 0 is View.VISIBLE.
        activity.sharingOptions.setVisibility(0);
        Analytics.sendEvent(activity, R.string.category_session, R.string.action_show_session_options, R.string.label_show_session_options);
        AnalyticsEventLogger.trackEvent(activity, R.string.action_session_option_button_pressed);
        layout.requestDisconnect();
    }
}
