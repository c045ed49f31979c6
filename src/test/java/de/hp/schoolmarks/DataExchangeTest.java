/*
 * Tests moving data in and out of ActivityMain: sharing a text report through a chooser, exporting
 * and importing the XML stored under DATA through document pickers, and importing from an
 * installed demo package. The menu helper opens a toolbar item and can press a button in the
 * dialog it opens. pickFile then answers the picker with a file URI, as the system would.
 * Robolectric's package manager shadow installs a fake demo package at a chosen version code.
 */
package de.hp.schoolmarks;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataExchangeTest {
    /**
     * One mark without a color attribute, used to check that a default color is written on the
     * first start only.
     */
    static final String NO_COLOR = "<data><mark name=\"A\" value=\"2\" weight=\"1\" created=\"1\"/></data>";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static AlertDialog menu(ActivityMain activity, int item, int button) {
        MainTest.menu(activity, item);
        // A button of 0 only opens the menu item and presses nothing in its dialog.
        if (button != 0) ShadowDialog.getLatestDialog().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String sharedText(ActivityMain activity) {
        // A share is an ACTION_CHOOSER wrapping the ACTION_SEND intent, and that intent's text is
        // the report.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    void pickFile(ActivityMain activity, int button, String action, File file) {
        menu(activity, res.IdRes.action_about, button);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, picker.intent.getAction());
        // Returns RESULT_OK with the file's URI to the activity as the picker's answer, then idles
        // so the app handles it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sharesReportOfAllFromMenuAndOfCurrentSubjectFromSyncDialog() {
        ActivityMain activity = MainTest.start(MainTest.TWO_SUBJECTS);
        menu(activity, res.IdRes.action_share_report, 0);
        // Each subject shows its average in brackets: Math's 2.50 is the mean of 2 and 3 at weight
        // 1. Marks are indented by three dots, and German has no marks, so its brackets hold a
        // blank.
        assertEquals("Math (2.50)\n...Test 1 (2.00)\n...Test 2 (3.00)\nGerman ( )\n", sharedText(activity));

        MainTest.list(activity).findViewHolderForAdapterPosition(0).itemView.findViewById(res.IdRes.row_container).performClick();
        ShadowLooper.idleMainLooper();
        // Inside the opened Math subject, the share dialog's subject option limits the report to
        // that subject's marks, with no dot prefix.
        AlertDialog choice = menu(activity, res.IdRes.action_about, res.IdRes.button_share);
        choice.findViewById(res.IdRes.edit_current_view_rb_subject).performClick();
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Test 1 (2.00)\nTest 2 (3.00)\n", sharedText(activity));
    }

    @Test
    public void exportsUtf8XmlAndImportsAfterConfirmation() throws Exception {
        // The umlaut in the name checks that the export is written as UTF-8.
        ActivityMain activity = MainTest.start("<data><type name=\"Französisch\" weight=\"1\" created=\"1\"/></data>");
        File exported = tmp.newFile("export.xml");
        pickFile(activity, res.IdRes.button_export, Intent.ACTION_CREATE_DOCUMENT, exported);
        // The exported file must match the stored DATA string byte for byte.
        assertEquals(MainTest.prefs().getString("DATA", null), new String(Files.readAllBytes(exported.toPath()), UTF_8));

        File picked = tmp.newFile("import.xml");
        Files.write(picked.toPath(), MainTest.TWO_SUBJECTS.getBytes(UTF_8));
        pickFile(activity, res.IdRes.button_import, Intent.ACTION_OPEN_DOCUMENT, picked);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The import first asks for confirmation; this call advances the main looper clock by one
        // second so work the import posts with a delay can run.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("Math", MainTest.rowTitle(activity, 0));
        // Drops the intents started so far, so sharedText reads the share that is started next.
        shadowOf(activity).clearNextStartedActivities();
        menu(activity, res.IdRes.action_about, res.IdRes.button_share).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(sharedText(activity).startsWith("Math (2.50)"));
        // A fresh start still shows Math, so the import was saved and not only displayed.
        assertEquals("Math", MainTest.rowTitle(MainTest.start(null), 0));

        File notXml = tmp.newFile("notes.txt");
        Files.write(notXml.toPath(), "Math: 2".getBytes(UTF_8));
        pickFile(activity, res.IdRes.button_import, Intent.ACTION_OPEN_DOCUMENT, notXml);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // A file that is not XML is refused with the no_xml_file message.
        assertEquals(activity.getString(res.StringIds.no_xml_file), message.getText().toString());
    }

    static void installDemo(int versionCode) {
        PackageInfo demo = new PackageInfo();
        demo.packageName = "de.hp.schoolmarks";
        demo.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(demo);
        // Removes DATA so the next start(null) finds no stored data.
        MainTest.prefs().edit().remove("DATA").commit();
    }

    @Test
    public void importsFromDemo33AsksToUpdateOlderAndSetsDefaultColorsOnceWithout() throws Exception {
        MainTest.start(NO_COLOR);
        // The first start adds a color attribute to the colorless mark. A second start with the
        // same data leaves it unchanged, so default colors are set only once.
        assertTrue(MainTest.prefs().getString("DATA", "").contains("color=\"-13142554\""));
        MainTest.start(NO_COLOR);
        assertEquals(NO_COLOR, MainTest.prefs().getString("DATA", ""));

        // Demo version 32 gets a toast asking for an update, and no activity is started.
        installDemo(32);
        ActivityMain activity = MainTest.start(null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please update the demo version"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        installDemo(33);
        activity = MainTest.start(null);
        // With version 33 a progress dialog shows first; once it closes, the app starts the demo's
        // ActivityMain for a result with migrate set to true.
        Dialog progress = ShadowDialog.getLatestDialog();
        MainTest.await(() -> !progress.isShowing());
        ShadowActivity.IntentForResult demo = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("de.hp.schoolmarks/de.hp.schoolmarks.ActivityMain", demo.intent.getComponent().flattenToString());
        assertTrue(demo.intent.getBooleanExtra("migrate", false));
        // The xmlData extra of the result becomes the app's data and is saved, as the fresh start
        // below shows.
        shadowOf(activity).receiveResult(demo.intent, Activity.RESULT_OK, new Intent().putExtra("xmlData", MainTest.TWO_SUBJECTS));
        ShadowLooper.idleMainLooper();
        assertEquals("Math", MainTest.rowTitle(activity, 0));
        assertEquals("Math", MainTest.rowTitle(MainTest.start(null), 0));
    }
}
