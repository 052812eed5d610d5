/*
 * Runnable that, when run, shows a new ManualConnectDialogFragment through the host's fragment
 * manager with no fragment tag.
 */
package unnamed;

import com.norletor.kapp.uisettings.AdvancedSettingsActivity;

public final class AdvancedSettingsDialogRunnable implements Runnable {
    final AdvancedSettingsActivity.AdvancedSettingsHost host;

    public AdvancedSettingsDialogRunnable(AdvancedSettingsActivity.AdvancedSettingsHost host) {
        this.host = host;
    }

    @Override // java.lang.Runnable
    public final void run() {
        new ManualConnectDialogFragment().show(host.getFragmentManager(), (String) null);
    }
}
