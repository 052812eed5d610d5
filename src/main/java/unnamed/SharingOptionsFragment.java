/*
 * A preference screen for sharing options that mirrors the session presenter's state. While
 * resumed, it is registered with SessionPresenter, and on each PresentationInfo it refreshes the
 * link, password and viewer summaries, locks editing during sharing and toggles the send-link
 * button. onCreateView loads the preferences from XML and sets the fields that onPresentationInfo
 * relies on. Toggle and click handling lives in separate listener classes that receive this
 * fragment.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.norletor.kapp.R;
import com.norletor.kapp.uisettings.EditPasswordPreference;
import com.norletor.kapp.uisettings.PrivateCheckBoxPreference;

public final class SharingOptionsFragment extends PreferenceFragment implements SessionPresenter.PresentationListener {
    PrivateCheckBoxPreference dynamicLinkPref;
    private PrivateCheckBoxPreference staticLinkPref;
    private EditPasswordPreference passwordPref;
    private Preference viewersCountPref;
    private Preference switchSharingPref;
    private View backButton;
    private Button sendLinkButton;
    private int maxViewers = 0;

    /**
     * Resolves the theme's actionBarSize attribute to pixels, or 0 when it is unset; the
     * TypedArray is recycled in finally even if reading fails.
     */
    private static int getActionBarHeight(Context context) {
        int[] attrs = new int[] {android.R.attr.actionBarSize};
        TypedArray values = context.getTheme().obtainStyledAttributes(attrs);
        try {
            return (int) values.getDimension(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * Builds, but does not show, a confirmation dialog: OK runs onConfirm, while the negative
     * button and a cancel go through their own listeners, the cancel one with no runnable.
     */
    static AlertDialog.Builder buildSessionWillEndDialog(SharingOptionsFragment fragment, Runnable onConfirm, Runnable onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.session_will_end_title_case);
        builder.setMessage(fragment.getString(R.string.viewers_will_be_disconnected));
        builder.setPositiveButton(fragment.getString(android.R.string.ok), new RunnableClickListener(fragment, onConfirm))
                .setNegativeButton(fragment.getString(android.R.string.cancel), new DialogCancelListener2(fragment))
                .setOnCancelListener(new RunnableCancelListener(fragment, null));
        return builder;
    }

    @Override
    public void onPresentationInfo(SessionPresenter.PresentationInfo info) {
        // Updates that arrive while the fragment is detached or has no view are dropped, as are
        // updates without a session.
        if (getActivity() == null
                || getView() == null
                || getView().getRootView() == null
                || info.session == null) {
            return;
        }

        // The two link checkboxes are kept mutually exclusive, with the static one following the
        // dynamic one.
        staticLinkPref.setChecked(!dynamicLinkPref.isChecked());

        if (info.settings.staticLink == null) {
            staticLinkPref.setSummary(R.string.static_link_description);
        } else {
            String staticLink = new ServiceAddressResolver(true).buildSessionUrl(info.settings.subdomain, info.settings.staticLink);
            staticLinkPref.setSummary(staticLink);
        }

        String password = info.settings.password != null ? info.settings.password : getString(R.string.no_password);
        passwordPref.setSummary(password);
        // maxViewers is latched from the first info with a nonzero limit, and later changes are
        // ignored; for example, limits of 0, then 5, then 8 show 5.
        if (maxViewers == 0) {
            maxViewers = info.maxViewers;
        }
        // Zero and negative join counts both use the no-viewers text, which is passed 0 rather
        // than the actual count.
        if (info.joinCount <= 0) {
            String viewers = getResources().getString(R.string.no_viewers, 0, maxViewers);
            viewersCountPref.setSummary(viewers);
        } else {
            String viewers = getResources().getString(R.string.some_viewers,
                    info.joinCount,
                    maxViewers);
            viewersCountPref.setSummary(viewers);
        }

        // While a shared connection exists, link type and password are locked, and a checked
        // dynamic link shows the guest id.
        dynamicLinkPref.setEnabled(!info.hasSharedSessionConnection);
        if (dynamicLinkPref.isChecked() && info.hasSharedSessionConnection) {
            dynamicLinkPref.setSummary(info.guestId);
        } else {
            dynamicLinkPref.setSummary(R.string.dynamic_link_description);
        }
        staticLinkPref.setEnabled(!info.hasSharedSessionConnection);
        passwordPref.setEnabled(!info.hasSharedSessionConnection);

        switchSharingPref.setTitle(getString(info.hasSharedSessionConnection ? R.string.stop_sharing : R.string.start_sharing));
        // A fresh click listener captures this info, so the sharing switch acts on the latest
        // state.
        switchSharingPref.setOnPreferenceClickListener(new SessionPreferenceClickListener(this, info));

        // Send-link is shown during sharing or when a static link is selected; otherwise it is
        // GONE.
        boolean shouldSendLinkBeVisible = info.hasSharedSessionConnection || staticLinkPref.isChecked();
        Logger.d("SharingOptionsFragment", "updateSendLinkButton( %s )", shouldSendLinkBeVisible);
        // The button sits outside this fragment's own view, so it is looked up once from the root
        // view and cached.
        if (sendLinkButton == null) {
            sendLinkButton = (Button) getView().getRootView().findViewById(R.id.sharing_options_send_link_button);
        }
        sendLinkButton.setVisibility(shouldSendLinkBeVisible ? View.VISIBLE : View.GONE);

        backButton = getView().getRootView().findViewById(R.id.action_bar_back_button_sharing_options_fragment);
        backButton.setOnClickListener(new NavigateUpClickListener(this));
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, root, savedInstanceState);
        // The preference list is wrapped in a FrameLayout whose top padding equals the action-bar
        // height.
        FrameLayout frameLayout = new FrameLayout(root.getContext());
        frameLayout.setPadding(0, getActionBarHeight(root.getContext()), 0, 0);
        frameLayout.addView(view);

        // Clearing first keeps a recreated view from holding the XML preferences twice.
        if (getPreferenceScreen() != null) {
            getPreferenceScreen().removeAll();
        }

        addPreferencesFromResource(R.xml.pref_sharing_options);

        // The casts require the XML to declare these keys with matching preference classes;
        // otherwise findPreference yields null or the cast throws.
        dynamicLinkPref = (PrivateCheckBoxPreference) findPreference(getString(R.string.pref_key_use_dynamic_link));
        dynamicLinkPref.setOnPreferenceChangeListener(new DynamicLinkToggleListener(this));
        staticLinkPref = (PrivateCheckBoxPreference) findPreference(getString(R.string.pref_key_use_static_link));
        staticLinkPref.setOnPreferenceChangeListener(new StaticLinkToggleListener(this));
        passwordPref = (EditPasswordPreference) findPreference(getString(R.string.pref_key_password));
        passwordPref.setOnPreferenceChangeListener(new PasswordPreferenceListener(this));
        viewersCountPref = findPreference(getString(R.string.pref_key_viewers_count));
        switchSharingPref = findPreference(getString(R.string.pref_key_switch_sharing_state));

        return frameLayout;
    }

    @Override public void onPause() {
        super.onPause();
        // Paired with onResume, this limits presenter updates to the span between onResume and
        // onPause.
        SessionPresenter.getInstance().removeListener(this);
    }

    @Override public void onResume() {
        super.onResume();
        SessionPresenter.getInstance().addListener(this);
    }

    @Override public void onStart() {
        // The activity title shows the options label while this fragment is started and reverts to
        // the app name in onStop.
        getActivity().setTitle(getString(R.string.options));
        super.onStart();
    }

    @Override public void onStop() {
        getActivity().setTitle(getString(R.string.app_name));
        super.onStop();
    }
}
