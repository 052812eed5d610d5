/*
 * Fragment that shows the title and body of the current firmware recommendation in the device
 * locale and decides what the back button does. The recommendation is read from App in
 * onViewCreated, so handleBackPress relies on the view having been created first. When the
 * recommendation asks for a disconnect, back disconnects the board and returns to the main screen.
 * Otherwise the fragment clears itself as the activity's back handler and passes the press to the
 * activity.
 */
package unnamed;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norletor.kapp.App;
import com.norletor.kapp.MainActivity;
import com.norletor.kapp.R;
import com.norletor.kapp.updater.FirmwareUpdateActivity;

import java.util.Locale;

/**
 * Shows the firmware update recommendation title and body.
 */
public final class FirmwareUpdateFragment extends Fragment implements FirmwareUpdateActivity.BackPressHandler {
    private FirmwareInfo app;
    private FirmwareInfo.RecommendationMessage updateState;

    @Override
    public final void handleBackPress() {
        // updateState stays null until onViewCreated has run.
        if (this.updateState.disconnect) {
            SessionPresenter.getInstance().disconnectBoard();
            AppUtils.startActivityClearTop(this.getActivity(), MainActivity.class);
            this.getActivity().finish();
        } else {
            ((FirmwareUpdateActivity)this.getActivity()).backPressHandler = null;
            this.getActivity().onBackPressed();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_firmware_update_main, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.app = App.getFirmwareInfo();
        this.updateState = this.app.recommendation;

        // Initialize UI
        TextView titleView = (TextView)this.getView().findViewById(R.id.firmware_update_recommendation_title);
        TextView bodyView = (TextView)this.getView().findViewById(R.id.firmware_update_recommendation_body);
        // The same locale picks both strings, so title and body always match in language.
        Locale locale = this.getResources().getConfiguration().locale;
        titleView.setText(this.updateState.title.forLocale(locale));
        bodyView.setText(this.updateState.body.forLocale(locale));
    }
}
