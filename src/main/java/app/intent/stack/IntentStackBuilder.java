/*
 * Collects intents into an ordered back stack and launches them together as a fresh task.
 * addParentStack and addParentStackFromName walk the parent-activity metadata through NavUtils.
 * Each call inserts ancestors in front of the block it adds, so the list reads root first and
 * target last. startActivities clears the task and starts the whole array, falling back to only
 * the last intent when the batch start is refused. Iteration returns the intents in that same
 * stack order.
 */
package app.intent.stack;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

public final class IntentStackBuilder implements Iterable<Intent> {
    private final ArrayList<Intent> intents = new ArrayList<>();
    private final Context context;

    private IntentStackBuilder(Context context) {
        this.context = context;
    }

    public static IntentStackBuilder create(Context context) {
        return new IntentStackBuilder(context);
    }

    public IntentStackBuilder addIntent(Intent intent) {
        intents.add(intent);
        return this;
    }

    /**
     * Adds the parent's ancestors followed by the parent intent, but never the activity itself. If
     * no parent intent can be found, the list is left unchanged.
     */
    public IntentStackBuilder addParentStack(Activity activity) {
        Intent intent;
        // A provider's own parent intent wins. A null result falls back to
        // NavUtils.getParentActivityIntent.
        if (activity instanceof ParentIntentProvider) {
            intent = ((ParentIntentProvider) activity).getParentIntent();
        } else {
            intent = null;
        }
        if (intent == null) {
            intent = NavUtils.getParentActivityIntent(activity);
        }
        if (intent != null) {
            ComponentName parent = intent.getComponent();
            // An implicit intent carries no component, so it is resolved through the package
            // manager to find the activity whose parents to walk.
            if (parent == null) {
                parent = intent.resolveActivity(context.getPackageManager());
            }
            addParentStackFromName(parent);
            addIntent(intent);
        }
        return this;
    }

    public IntentStackBuilder addParentStackFromName(ComponentName name) {
        // Every ancestor is inserted at the same index, which pushes earlier ones back. For a
        // chain C→B→A starting from C, B goes in first and A is then placed before it, giving [A,
        // B] after any intents already present.
        int initialSize = intents.size();
        ComponentName current = name;
        try {
            while (true) {
                Intent parent = NavUtils.getParentActivityIntent(context, current);
                if (parent == null) break;
                intents.add(initialSize, parent);
                current = parent.getComponent();
            }
            return this;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
            // Rethrown unchecked so callers need not handle the metadata lookup failure.
            throw new IllegalArgumentException(e);
        }
    }

    public void startActivities() {
        startActivitiesWithOptions(null);
    }

    public void startActivitiesWithOptions(Bundle options) {
        // An empty builder is rejected rather than silently doing nothing.
        if (intents.isEmpty()) {
            throw new IllegalStateException(
                    "No intents added to TaskStackBuilder; cannot startActivities");
        }
        Intent[] intentArr = intents.toArray(new Intent[intents.size()]);
        // The flags go on a copy, so the intent stored in the list is unchanged. CLEAR_TASK with
        // NEW_TASK replaces the existing task, and TASK_ON_HOME places the home screen behind it.
        intentArr[0] = new Intent(intentArr[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        // If the batch start is refused, only the final destination is started, with NEW_TASK so
        // it can launch from a non-activity context.
        if (!ContextCompat.startActivities(context, intentArr, options)) {
            Intent lastIntent = new Intent(intentArr[intentArr.length - 1]);
            lastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(lastIntent);
        }
    }

    @Override
    public Iterator<Intent> iterator() {
        return intents.iterator();
    }

    /**
     * Lets an activity supply its own parent intent instead of the one declared in its metadata.
     */
    public interface ParentIntentProvider {
        Intent getParentIntent();
    }
}
