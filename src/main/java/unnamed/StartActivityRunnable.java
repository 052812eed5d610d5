/*
 * Starts the activity of a given class from a settings activity, building a new explicit intent on
 * every run, so one instance can serve as a repeated click action.
 */
package unnamed;

import android.content.Intent;

import com.norletor.kapp.uisettings.BaseSettingsActivity;

public final class StartActivityRunnable implements Runnable {
    final BaseSettingsActivity activity;
    final Class targetClass;

    public StartActivityRunnable(BaseSettingsActivity activity, Class targetClass) {
        this.activity = activity;
        this.targetClass = targetClass;
    }

    @Override
    public final void run() {
        Intent intent = new Intent(activity, targetClass);
        activity.startActivity(intent);
    }
}
