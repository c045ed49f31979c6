package app.compat.version;

import android.os.Build;

public final class ApiLevel {
    private ApiLevel() {
    }

    /**
     * True when the running API level is at least the given one.
     */
    public static boolean isAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }
}
