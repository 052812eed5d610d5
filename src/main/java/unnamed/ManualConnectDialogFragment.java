/*
 * Dialog fragment that asks for a 10-character board id and hands it to the hosting activity.
 * onCreateDialog builds an AlertDialog around an inflated text field capped at 10 characters. The
 * fragment is the field's own TextWatcher, so each edit runs onTextChanged, which enables Connect
 * only for a valid entry of 10 characters and shows an error for an invalid one of that length.
 * ConnectShowListener starts Connect disabled, and ConnectClickListener passes the text to the
 * listener taken from the activity in onAttach.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norletor.kapp.R;

public final class ManualConnectDialogFragment extends DialogFragment implements TextWatcher {
    public interface ManualConnectListener {
        void onConnect(String boardId);
    }

    /**
     * Set in onAttach; the host activity must implement ManualConnectListener, or the cast throws
     * ClassCastException.
     */
    ManualConnectListener listener;

    private View contentView;
    EditText textEntry;
    AlertDialog alertDialog;

    public ManualConnectDialogFragment() {
    }

    final void focusTextEntry() {
        final ShowKeyboardRunnable showKeyboardRunnable = new ShowKeyboardRunnable(this);
        // The keyboard request is posted on the field with a 100 ms delay rather than run directly
        // from onResume.
        textEntry.postDelayed(showKeyboardRunnable, 100L);
    }

    @Override
    public final void afterTextChanged(final Editable s) {
    }

    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is cast without a check, so attaching to any other activity fails here.
        listener = (ManualConnectListener)activity;
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        SecurityExchangePool.ensurePregenerated();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        contentView = getActivity().getLayoutInflater().inflate(R.layout.fragment_connect_manually, null);
        builder.setTitle(R.string.connect_manually);
        builder.setView(contentView);
        textEntry = (EditText)contentView.findViewById(R.id.connect_manually_text_entry_field);
        textEntry.addTextChangedListener(this);
        // The length filter drops input past 10 characters, so the entry can never be longer than
        // the length Connect requires.
        textEntry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        builder.setPositiveButton(R.string.connect, new ConnectClickListener(this));
        builder.setNegativeButton(android.R.string.cancel, null);
        alertDialog = builder.create();
        // The positive button can only be fetched once the dialog is shown, so it is disabled from
        // the show listener.
        alertDialog.setOnShowListener(new ConnectShowListener(this));
        return alertDialog;
    }

    @Override
    public final void onResume() {
        super.onResume();
        Analytics.sendScreenView(getActivity(), "Manual Board id Screen");
        focusTextEntry();
    }

    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        final boolean valid = StringValidator.isValid(s.toString());
        // For example, 9 characters give no error and Connect off; 10 valid characters turn
        // Connect on; 10 invalid characters show the error and leave Connect off.
        final boolean maxed = s.length() >= 10;
        // alertDialog is assigned in onCreateDialog, so this relies on text changes only happening
        // after the dialog is built.
        final Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setEnabled(valid && textEntry.getText().length() == 10);
        textEntry.setError(maxed && !valid ? getString(R.string.connect_manually_text_entry_invalid) : null);
    }
}
