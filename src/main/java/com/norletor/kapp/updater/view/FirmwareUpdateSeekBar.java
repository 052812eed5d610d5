/*
 * A progress display that inflates a title text view and a seek bar into itself and exposes
 * setters for the bar position and the title. The seek bar is made non-clickable and disabled so
 * the user cannot drag it; its position changes only through setProgress.
 */
package com.norletor.kapp.updater.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norletor.kapp.R;

public class FirmwareUpdateSeekBar extends RelativeLayout {

    // Views
    private TextView progressTitle;
    private SeekBar progressBar;

    public FirmwareUpdateSeekBar(Context context) {
        super(context);
        initViews();
    }

    public FirmwareUpdateSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FirmwareUpdateSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.fragment_firmware_update_progress, this);
        progressTitle = (TextView) findViewById(R.id.firmware_update_download_progress_title);
        progressBar = (SeekBar) findViewById(R.id.firmware_update_download_progress_seek);
        progressBar.setClickable(false);
        progressBar.setEnabled(false);
    }

    /**
     * The value goes straight to the SeekBar, which clamps it to the range from 0 to the bar's
     * max.
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void setProgressTitle(String message) {
        progressTitle.setText(message);
    }

}
