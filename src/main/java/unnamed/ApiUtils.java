/*
 * Wraps two SDK checks that decide whether to create a notification channel and whether
 * PendingIntents get FLAG_IMMUTABLE.
 */
package unnamed;

import android.os.Build;

public class ApiUtils {

    /**
     * Android 8 (O) and later.
     */
    public static boolean isForegroundStartRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Android 12 (S) and later.
     */
    public static boolean isImmutableIntentRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
