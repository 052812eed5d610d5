/*
 * A session-name field for the host that edits the name in place. Gaining focus records the
 * current text as the fallback. Done trims the text, and a non-blank changed name renames the host
 * session and becomes the activity title, while blank text restores the fallback. Back restores
 * the fallback. The public sessionPresenter and activity fields must be assigned before a rename
 * happens.
 */
package com.norletor.kapp;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import unnamed.Asserts;
import unnamed.LiveBoardNameActionModeCallback;
import unnamed.Logger;
import unnamed.SessionPresenter;

/**
 * This class is a modified EditText with LiveBoard name constraints.
 */
public class LiveBoardNameEditText extends EditText {

    /**
     * Captured each time the field gains focus. Done with blank text and Back both restore it.
     */
    private String originalName;
    public SessionPresenter sessionPresenter;
    public LiveBoardActivity activity;

    public LiveBoardNameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomSelectionActionModeCallback(new LiveBoardNameActionModeCallback(this));
        // Only the no-suggestions flag is set, so the keyboard offers no word suggestions.
        int inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS; // makes suggestions not appear
        setInputType(inputType);
    }

    @Override
    public void onEditorAction(int actionCode) {
        super.onEditorAction(actionCode);
        if (actionCode == EditorInfo.IME_ACTION_DONE) {
            // Clearing focus also hides the keyboard through onFocusChanged.
            clearFocus();
            String name = getText().toString();

            // Do validation
            if (TextUtils.isEmpty(name) || TextUtils.getTrimmedLength(name) == 0) {
                setText(originalName);
            } else {
                // Update the name if there is new one
                name = name.trim();
                // Compares the trimmed text with the original. For example, original "Board" and
                // typed "  Plan " become "Plan", which then triggers the rename.
                if (!originalName.equals(name)) {
                    setText(name);
                    activity.setTitle(name);
                    SessionPresenter presenter = this.sessionPresenter;
                    Logger.d(SessionPresenter.TAG, "updateSessionName: %s", name);
                    // Renaming is allowed only for the host.
                    Asserts.check("SessionPresenter updateSessionName host is false.", presenter.isHost);
                    presenter.hostSession.rename(name);
                    // Refreshes the presenter after the rename.
                    presenter.refresh();
                }
            }
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            originalName = getText().toString();
        }
        if (!focused) {
            // Losing focus for any reason hides the keyboard.
            hideKeyboard();
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // On Back release the edit is abandoned: the text reverts, the keyboard hides and focus
        // clears. The event is still dispatched afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                setText(originalName);
                hideKeyboard();
                clearFocus();
            }
        }
        return super.dispatchKeyEvent(event);
    }


}
