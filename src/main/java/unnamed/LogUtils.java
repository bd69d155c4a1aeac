/*
 * Forwards debug messages to Android's Log.d under the given tag.
 */
package unnamed;

import android.util.Log;

public class LogUtils {

    public static void logD(String tag, String msg) {
        Log.d(tag, msg);
    }
}
