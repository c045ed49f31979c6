/*
 * Shared helpers for the app's Robolectric tests, plus two tests of ActivityMain. start stores the
 * given XML under DATA in the default preferences (null keeps what is there), launches
 * ActivityMain with a launcher intent and idles the main looper. menu, list, rowTitle and await
 * let the other test classes drive the toolbar, read rows and wait for background work. The tests
 * check a fresh install, and opening a subject and leaving it again.
 */
package de.hp.schoolmarks;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Math with marks 2 and 3 at weight 1 each (average 2.50), and German with no marks.
     */
    static final String TWO_SUBJECTS = "<data><type name=\"Math\" weight=\"1\" created=\"1\"><mark name=\"Test 1\" value=\"2\" weight=\"1\" created=\"2\"/><mark name=\"Test 2\" value=\"3\" weight=\"1\" created=\"3\"/></type><type name=\"German\" weight=\"1\" created=\"4\"/></data>";

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static ActivityMain start(String data) {
        // commit writes the data before the activity is built, so the activity reads it on
        // creation.
        if (data != null) prefs().edit().putString("DATA", data).commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), ActivityMain.class.getName());
        // setup takes the activity through create, start, resume and visible.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static void menu(ActivityMain activity, int item) {
        ((Toolbar) activity.findViewById(res.IdRes.toolbar)).getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until done holds, for work the app runs on its own threads. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms and fails the test after ten seconds.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    static RecyclerView list(ActivityMain activity) {
        return activity.findViewById(res.IdRes.mark_list);
    }

    static String rowTitle(ActivityMain activity, int position) {
        RecyclerView list = list(activity);
        // Measuring and laying out at 320 by 2000 px makes the RecyclerView bind rows, so
        // findViewHolderForAdapterPosition can find them.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(res.IdRes.row_title)).getText().toString();
    }

    @Test
    public void freshInstallShowsEmptyListAndSavesData() {
        ActivityMain activity = start(null);
        assertEquals(0, list(activity).getAdapter().getItemCount());
        // A fresh start saves a data document and a backup time; lastVersionCode is then 604.
        assertTrue(prefs().getString("DATA", "<new>").startsWith("<data"));
        assertTrue(prefs().getLong("BACKUP_last", 0) > 0);
        assertEquals(604, prefs().getInt("lastVersionCode", -1));
    }

    @Test
    public void opensSubjectAndGoesBack() {
        prefs().edit().putBoolean("show_average", true).commit();
        ActivityMain activity = start(TWO_SUBJECTS);
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals("Math", rowTitle(activity, 0));

        list(activity).findViewHolderForAdapterPosition(0).itemView.findViewById(res.IdRes.row_container).performClick();
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = activity.findViewById(res.IdRes.toolbar);
        // With show_average on, the title is prefixed with Ø and the subject's average: 2.50 from
        // marks 2 and 3.
        assertEquals("\u00d8:2.50 | Math", toolbar.getTitle().toString());
        assertEquals("Test 1", rowTitle(activity, 0));

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(2, list(activity).getAdapter().getItemCount());
        // Only the text after the last "| " is compared, so a possible average prefix does not
        // matter.
        assertEquals("SchoolMarks", toolbar.getTitle().toString().replaceAll(".*\\| ", ""));

        list(activity).findViewHolderForAdapterPosition(1).itemView.findViewById(res.IdRes.row_container).performClick();
        ShadowLooper.idleMainLooper();
        // German has no marks, so its title has no average prefix.
        assertEquals("German", toolbar.getTitle().toString());
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Clicking the toolbar's ImageButton children must bring back the two top-level rows,
            // as back does.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        ShadowLooper.idleMainLooper();
        assertEquals(2, list(activity).getAdapter().getItemCount());
    }
}
