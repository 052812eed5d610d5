/*
 * Shows the soft keyboard for the fragment's text entry when the fragment is attached to an
 * activity; when it has no activity, it calls focusTextEntry on the fragment instead.
 */
package unnamed;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

final class ShowKeyboardRunnable implements Runnable {
    final ManualConnectDialogFragment fragment;

    ShowKeyboardRunnable(ManualConnectDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        if (fragment.getActivity() != null) {
            final InputMethodManager inputMethodManager =
                    (InputMethodManager)fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(fragment.textEntry, 0);
        }
        else {
            fragment.focusTextEntry();
        }
    }
}
