package app.compat;

import app.compat.api.CompatImpl;
import app.compat.legacy.LegacyCompatImpl;
import app.compat.modern.ModernCompatImpl;
import app.compat.version.ApiLevel;

public abstract class CompatFactory {
    public static CompatImpl create() {
        // API level 9 and above get the modern implementation; anything lower falls back to
        // legacy.
        if (ApiLevel.isAtLeast(9)) {
            return new ModernCompatImpl();
        }
        return new LegacyCompatImpl();
    }
}
