/*
 * Finds where the current firmware update file is stored on the device. It takes the last path
 * segment of the firmware info URL and checks it against the binary or zip name pattern, as chosen
 * by useBinaryFormat. On a match it builds a path in the app's files directory, saves that path in
 * the default shared preferences and returns it.
 */
package unnamed;

import android.preference.PreferenceManager;

import com.norletor.kapp.App;
import com.norletor.kapp.R;

import java.io.File;
import java.util.regex.Pattern;

public class UpdateFiles {
    private static final String TAG = UpdateFiles.class.getSimpleName();

    /**
     * Matches four digits, a word, a version of three or four dot-separated numbers, another word
     * and .bin, as in 0001-board-1.2.3-rel.bin.
     */
    private static Pattern BIN_FILE_PATTERN =
            Pattern.compile("\\d{4}-\\w+-(\\d+)\\.(\\d+)\\.(\\d+)(\\.\\d+)?-\\w+\\.bin");

    private static Pattern ZIP_FILE_PATTERN =
            Pattern.compile("(^kapp-iq-update-(\\d{1,3}\\.){2}(\\d{1,5}\\.)zip)" + "|" +
                    "(^kapp-iq-update-(\\d{1,3}\\.){2}\\d{1,5}-(\\d{1,3}\\.){2}(\\d{1,5}\\.)zip)");

    public static String getUpdatePort() {
        return "8988";
    }

    public static String fetchDownloadedUpdatePath() {
        FirmwareInfo updateInfo = App.getFirmwareInfo();
        // Null is returned when there is no firmware info, no URL, or a file name that fails the
        // pattern, and preferences are written only on success.
        if (updateInfo == null || updateInfo.url == null) {
            return null;
        }

        Pattern pattern = updateInfo.useBinaryFormat ? BIN_FILE_PATTERN : ZIP_FILE_PATTERN;
        String[] urlElements = updateInfo.url.split(File.separator);
        String fileName = urlElements[urlElements.length - 1];

        if (!pattern.matcher(fileName).matches()) {
            return null;
        }

        String[] updateElements = fileName.split(File.separator);
        fileName = updateElements[updateElements.length - 1];

        String path = new StringBuilder(App.getInstance().getFilesDir().toString())
                .append(File.separator)
                .append(fileName)
                .toString();

        // commit writes synchronously, so the saved path is stored before it is returned.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                .edit()
                .putString(App.getInstance().getString(R.string.preference_last_downloaded_update_file), path)
                .commit();

        return path;
    }
}
