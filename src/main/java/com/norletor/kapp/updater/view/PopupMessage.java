/*
 * A popup view that inflates a single message text view and starts hidden; setMessage changes only
 * the text, so callers must make the view visible themselves.
 */
package com.norletor.kapp.updater.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norletor.kapp.R;

public class PopupMessage extends LinearLayout {

    private TextView messageText;

    public PopupMessage(Context context) {
        super(context);
        initViews();
    }

    public PopupMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PopupMessage(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.popup_message, this);
        messageText = (TextView) findViewById(R.id.popup_message_text);
        // GONE rather than INVISIBLE, so the popup takes no layout space until shown.
        setVisibility(GONE);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }
}
