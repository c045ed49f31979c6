/*
 * Robolectric tests of the dialogs the main screen shows at start or from its menu, each read
 * through message(), which returns the text of an AlertDialog's standard message view.
 */
package de.hp.schoolmarks;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartupDialogsTest {
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void corruptDataOffersToStartAnew() {
        // The XML breaks off inside a tag, so loading fails and the error dialog appears.
        ActivityMain activity = MainTest.start("<data><type");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(dialog).contains("could not be loaded"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isDestroyed());
        // The stored DATA must now be an empty self-closing data element, and the fallback "<new>"
        // would not match, so the key was really rewritten.
        assertTrue(MainTest.prefs().getString("DATA", "<new>").matches("<data[^>]*/>"));
        // the recreated main screen got as far as its first-start notice
        assertTrue(message((AlertDialog) ShadowDialog.getLatestDialog()).startsWith("Tap Add"));
    }

    @Test
    public void profileShowsCounts() {
        ActivityMain activity = MainTest.start(MainTest.TWO_SUBJECTS);
        MainTest.menu(activity, res.IdRes.action_profile);
        // Two subjects with two marks give an average of 2.50, printed with two decimals.
        assertEquals("Subjects: 2\nMarks: 2\nAverage: 2.50", message((AlertDialog) ShadowDialog.getLatestDialog()));
    }
}
