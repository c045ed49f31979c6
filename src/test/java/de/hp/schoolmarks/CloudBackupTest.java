/*
 * Drives ActivityMain's cloud backup dialogs against a LocalDriveServer whose URL is stored as
 * drive_root_url in the default preferences. The helpers open the sync dialog from the
 * action_about menu item, press one of its buttons, and wait with MainTest.await for the next
 * dialog that is not a progress dialog, since the requests finish asynchronously. One test backs
 * up two data sets, restores one and deletes the other. The other test points the app at a stopped
 * server and expects an error dialog, with the progress dialog gone.
 */
package de.hp.schoolmarks;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import drive.LocalDriveServer;

@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    /** Waits for a dialog other than old (and other than the progress dialog) to show. */
    static AlertDialog next(Dialog old) throws InterruptedException {
        // Compared by identity with old, so only a newly shown dialog ends the wait; the progress
        // dialog is skipped so the wait ends at the dialog that follows it.
        MainTest.await(() -> ShadowDialog.getLatestDialog() != old && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static AlertDialog sync(ActivityMain activity, int button) throws InterruptedException {
        MainTest.menu(activity, res.IdRes.action_about);
        AlertDialog syncDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        syncDialog.findViewById(button).performClick();
        return next(syncDialog);
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void backup(ActivityMain activity, String name, boolean consent) throws InterruptedException {
        // With consent true, a first dialog must be accepted before the name prompt appears; the
        // second backup passes false and expects the name prompt at once.
        AlertDialog dialog = sync(activity, res.IdRes.button_backup);
        if (consent) {
            ok(dialog);
            dialog = next(dialog);
        }
        // The name field is the first child of the dialog's custom view, and it comes prefilled
        // with text starting "Backup (".
        EditText input = (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertTrue(input.getText().toString().startsWith("Backup ("));
        input.setText(name);
        // The toast count is taken before OK, so the wait below ends only when a new toast
        // appears.
        int toasts = ShadowToast.shownToastCount();
        ok(dialog);
        MainTest.await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("File saved", ShadowToast.getTextOfLatestToast());
    }

    static void pick(AlertDialog chooser, int position) {
        ListView list = chooser.getListView();
        // The position is passed as both the position and the id of the click.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void backsUpRestoresAndDeletes() throws Exception {
        LocalDriveServer server = new LocalDriveServer();
        MainTest.prefs().edit().putString("drive_root_url", server.start()).commit();
        ActivityMain first = MainTest.start(MainTest.TWO_SUBJECTS);
        backup(first, "Two subjects", true);

        // The second start replaces the stored data, so the two backups hold different data sets.
        ActivityMain activity = MainTest.start("<data><type name=\"Art\" weight=\"1\" created=\"1\"/></data>");
        backup(activity, "Art only", false);

        AlertDialog chooser = sync(activity, res.IdRes.button_restore);
        assertEquals("Two subjects", chooser.getListView().getAdapter().getItem(0));
        // Picking a backup asks for confirmation; after OK, Math shows both in this activity and
        // in a freshly started one, which shows the restore was also saved.
        pick(chooser, 0);
        ok(next(chooser));
        assertEquals("Math", MainTest.rowTitle(activity, 0));
        assertEquals("Math", MainTest.rowTitle(MainTest.start(null), 0));

        chooser = sync(activity, res.IdRes.button_revert);
        // In the revert chooser "Art only" sits at position 1; after its deletion is confirmed,
        // the chooser reopens with only "Two subjects" left.
        assertEquals("Art only", chooser.getListView().getAdapter().getItem(1));
        pick(chooser, 1);
        AlertDialog confirm = next(chooser);
        ok(confirm);
        chooser = next(confirm);
        assertEquals(1, chooser.getListView().getAdapter().getCount());
        assertEquals("Two subjects", chooser.getListView().getAdapter().getItem(0));
        server.stop();
    }

    @Test
    public void unreachableServerShowsErrorAndHidesProgress() throws Exception {
        LocalDriveServer server = new LocalDriveServer();
        MainTest.prefs().edit().putString("drive_root_url", server.start()).commit();
        // The server is stopped before the activity starts, so the stored URL answers nothing and
        // the restore request fails.
        server.stop();
        ActivityMain activity = MainTest.start(MainTest.TWO_SUBJECTS);
        AlertDialog error = sync(activity, res.IdRes.button_restore);
        assertEquals("Error", ((TextView) error.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The progress dialog must have been shown, and none may still be showing once the error
        // appears.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }
}
