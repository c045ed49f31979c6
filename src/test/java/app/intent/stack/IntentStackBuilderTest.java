/*
 * Checks under Robolectric that IntentStackBuilder starts the manifest parent chain of a target
 * activity together with the target. It also checks that starting an empty builder throws
 * IllegalStateException. In the first test, ActivityMain is expected as the only ancestor of
 * ActivityStatistics.
 */
package app.intent.stack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class IntentStackBuilderTest {
    /**
     * Class names compared with the started intents; MAIN has to be the parent declared for
     * STATISTICS, or the first test fails.
     */
    private static final String MAIN = "de.hp.schoolmarks.ActivityMain";
    private static final String STATISTICS = "de.hp.schoolmarks.ActivityStatistics";

    @Test
    public void startsParentStackFarthestAncestorFirst() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName statistics = new ComponentName(app, STATISTICS);

        IntentStackBuilder.create(app)
                .addParentStackFromName(statistics)
                .addIntent(new Intent().setComponent(statistics))
                .startActivities();

        // Robolectric hands started intents back newest first.
        ShadowApplication shadow = shadowOf(app);
        assertEquals(STATISTICS, shadow.getNextStartedActivity().getComponent().getClassName());
        Intent root = shadow.getNextStartedActivity();
        assertEquals(MAIN, root.getComponent().getClassName());
        // The stack's root must carry FLAG_ACTIVITY_NEW_TASK, because it is started from the
        // application context and not from an activity.
        assertTrue((root.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Exactly two intents were started: the target and its one ancestor.
        assertNull(shadow.getNextStartedActivity());
    }

    @Test(expected = IllegalStateException.class)
    public void startActivitiesOnEmptyBuilderThrows() {
        // No intent was added, so there is nothing to start.
        IntentStackBuilder.create(RuntimeEnvironment.getApplication()).startActivities();
    }
}
