package app.grades;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public abstract class PreferenceMigrator {
    /**
     * Perform migration to new preferences on first start after app update.
     *
     * @param context Context to be used by migrator
     */
    public static void migrate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int versionCode = pinfo.versionCode;
            // -1 means no version was ever recorded, which covers both fresh installs and updates
            // from builds that never wrote this key.
            if (prefs.getInt("lastVersionCode", -1) == -1) {
                // New installation or perhaps update from old app version
                if (prefs.getString("decimal_places", "---not-set---").equals("---not-set---")) {
                    // Old app version -> set first option
                    editor = prefs.edit().putString("decimal_places", "0.00");
                    editor.apply();
                }
            } else if (versionCode > prefs.getInt("lastVersionCode", -1)) {
                // Version updated
                if (versionCode >= 19) {
                    // Remove all old backups
                    editor = prefs.edit().remove("BACKUP_4").remove("BACKUP_3").remove("BACKUP_2").remove("BACKUP_1").remove("BACKUP_last");
                    editor.apply();
                }
            }
            // Written on every successful run, so each branch above fires once per install or
            // upgrade. If the package lookup throws, nothing is recorded and the next start tries
            // again.
            prefs.edit().putInt("lastVersionCode", versionCode).apply();
        } catch (PackageManager.NameNotFoundException e) {
        }
    }
}
