/*
 * Robolectric tests for the settings screen, which is opened from the main screen's menu. Each
 * test seeds the stored data, opens settings through settings() and clicks a preference through
 * click(). It then checks one of these: stored preferences, a toast, a dialog's content, or the
 * main list after main is restarted. settings() must run before rowText, because it assigns main.
 */
package de.hp.schoolmarks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * Set by settings() and left paused and stopped while settings are in front, so a test can
     * restart it later and see how the changed preferences show in its rows.
     */
    private ActivityController<ActivityMain> main;

    /** Opens the settings from the main screen's menu. */
    private PreferenceFragmentCompat settings() {
        // commit writes synchronously, so the data is in place before the main activity reads it
        // during setup.
        MainTest.prefs().edit().putString("DATA", MainTest.TWO_SUBJECTS).commit();
        main = Robolectric.buildActivity(ActivityMain.class).setup();
        MainTest.menu(main.get(), res.IdRes.action_preferences);
        // The menu action's intent is captured rather than run and is then replayed into a new
        // ActivityPreferences, so the settings screen starts with exactly what main sent.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Pausing and stopping main puts it in the background, so a later restart().resume() runs
        // its resume path again.
        main.pause().stop();
        ActivityPreferences activity = Robolectric.buildActivity(ActivityPreferences.class, intent).setup().get();
        // The cast relies on the settings activity placing its preference fragment in
        // android.R.id.content.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Clicks the preference with this key and idles the main looper so the dialog the click posts
     * is shown, then returns the most recently shown dialog.
     */
    private static android.app.Dialog click(PreferenceFragmentCompat settings, String key) {
        settings.findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsChangeTheMainList() {
        PreferenceFragmentCompat settings = settings();
        // Before any change, values show two decimals and the weight cell is empty.
        assertEquals("2.50", rowText(res.IdRes.row_value));
        assertEquals("", rowText(res.IdRes.row_weight));
        // show_weight is a toggle, so the click changes it without opening a dialog.
        settings.findPreference("show_weight").performClick();
        // decimal places: "0.0"
        ((androidx.appcompat.app.AlertDialog) click(settings, "decimal_places")).getListView().performItemClick(null, 1, 1);
        // The item click only posts the selection, so the looper must run before main reads the
        // preferences.
        ShadowLooper.idleMainLooper();
        // After the restart, the weight "1" appears and the value 2.50 is shown with one decimal
        // as "2.5".
        main.restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("1", rowText(res.IdRes.row_weight));
        assertEquals("2.5", rowText(res.IdRes.row_value));
    }

    @Test
    public void highlightKeepsOldValueOnInvalidNumber() {
        PreferenceFragmentCompat settings = settings();
        // "2.5" is accepted and stored, while "2,5" is rejected with a toast, so the checks below
        // prove the first round's values survived the bad input.
        for (String value : new String[] {"2.5", "2,5"}) {
            AlertDialog dialog = (AlertDialog) click(settings, "highlight");
            ((EditText) dialog.findViewById(res.IdRes.highlight_value)).setText(value);
            // Choosing the first state option stores the int 1 that is checked at the end.
            dialog.findViewById(res.IdRes.highlight_state_one).performClick();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals("2,5 is not a valid number!", ShadowToast.getTextOfLatestToast());
        // A delta of 0 demands exactly 2.5f.
        assertEquals(2.5f, MainTest.prefs().getFloat("highlight_value", 0), 0);
        assertEquals(1, MainTest.prefs().getInt("highlight_state", 0));
    }

    @Test
    public void aboutShowsLink() {
        AlertDialog dialog = (AlertDialog) click(settings(), "about");
        TextView message = dialog.findViewById(android.R.id.message);
        // LinkMovementMethod makes the span in the message tappable, and the first URLSpan must
        // point to the expected host.
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
        assertTrue(links[0].getURL().startsWith("https://drive.google.com/"));
    }

    @Test
    public void restoringAutomaticBackupAddsSubjectAndRestartsMain() {
        // The start's backup shifts these to slots 2 (empty) and 3.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("backup", 0).edit()
                .putString("BACKUP_1", "").putString("BACKUP_2", "<data><mark name=\"Old\"/></data>").commit();
        PreferenceFragmentCompat settings = settings();
        ShadowAlertDialog list = shadowOf((AlertDialog) click(settings, "restore_auto_backup"));
        // The list offers two entries, and the second one (index 1) is the slot that holds the
        // seeded mark.
        assertEquals(2, list.getItems().length);
        list.clickOnItem(1);
        ShadowLooper.idleMainLooper();
        // The confirmation message names the chosen slot, here "Backup 3".
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("Backup 3 "));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the restore finishes settings and starts ActivityMain, which then lists three
        // entries: the two seeded subjects plus the restored one.
        assertTrue(settings.getActivity().isFinishing());
        Intent restart = shadowOf(settings.getActivity()).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), restart.getComponent().getClassName());
        ActivityMain restarted = Robolectric.buildActivity(ActivityMain.class, restart).setup().get();
        assertEquals(3, MainTest.list(restarted).getAdapter().getItemCount());
    }

    /**
     * Returns the text of the view with this id in row 0 of main's list.
     * findViewHolderForAdapterPosition gives nothing until the list is laid out, which is why
     * rowTitle is called first.
     */
    private String rowText(int id) {
        MainTest.rowTitle(main.get(), 0); // lays the list out
        return ((TextView) MainTest.list(main.get()).findViewHolderForAdapterPosition(0).itemView.findViewById(id)).getText().toString();
    }
}
