package app.intent.stack;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.NavUtils;

/**
 * Reads parent intents from the manifest's parent-activity metadata.
 */
public final class ParentIntents {
    private ParentIntents() {
    }

    /**
     * Returns the parent intent of the activity, or null if it names no parent.
     */
    public static Intent ofActivity(Activity activity) {
        return NavUtils.getParentActivityIntent(activity);
    }

    /**
     * Returns the parent intent of the component, or null if it names no parent.
     */
    public static Intent ofComponent(Context context, ComponentName name)
            throws PackageManager.NameNotFoundException {
        return NavUtils.getParentActivityIntent(context, name);
    }
}
