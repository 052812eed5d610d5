package unnamed;

import android.view.View;

import com.norletor.kapp.qrscanner.ScanActivity;

/** The scanner action bar's back button: leaves the scanner as the back key does. */
public final class BackButtonListener implements View.OnClickListener {
    final ScanActivity activity;

    public BackButtonListener(ScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onBackPressed();
    }
}
