/*
 * Gives the service its stored sleep setting, read afresh from preferences on every call with
 * nothing cached.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

public class SettingsManager {

    /**
     * Sleep timer minutes, saved in the default SharedPreferences under "sleep_time"; 0 when not set.
     */
    public static int getSleepTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sleep_time", 0);
    }
}
