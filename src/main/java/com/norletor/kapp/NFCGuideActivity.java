package com.norletor.kapp;

import android.app.Activity;
import android.os.Bundle;

/**
 * A static guide: how to connect to a board by tapping its NFC tag.
 */
public class NFCGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_guide);
    }
}
