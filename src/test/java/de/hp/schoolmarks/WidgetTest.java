/*
 * Robolectric test of the home-screen widget. The app must declare an update receiver. The shadow
 * widget manager renders WidgetProvider, which shows the mark with the newest created value.
 * Tapping the widget opens the main screen at that mark's subject, and a mark added there reaches
 * the widget once main pauses.
 */
package de.hp.schoolmarks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import de.hp.schoolmarks.widget.WidgetProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Test
    public void widgetShowsNewestMarkAndOpensItsSubject() {
        Application app = RuntimeEnvironment.getApplication();
        // Without a receiver for APPWIDGET_UPDATE in the app's package, the widget could not be
        // updated.
        assertFalse(app.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()), 0).isEmpty());
        // Test 1 is the newest mark, though not the last one
        MainTest.prefs().edit().putString("DATA", MainTest.TWO_SUBJECTS.replace("created=\"3\"", "created=\"0\"")).commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The shadow manager creates and renders the widget without a launcher, and getViewFor
        // returns its inflated view.
        int id = widgets.createWidget(WidgetProvider.class, res.LayoutIds.widget);
        View widget = widgets.getViewFor(id);
        assertEquals("Math: Test 1", ((TextView) widget.findViewById(res.IdRes.widget_title)).getText().toString());
        // The widget shows the mark's value with two decimals.
        assertEquals("2.00", ((TextView) widget.findViewById(res.IdRes.widget_value)).getText().toString());

        widget.findViewById(res.IdRes.widget_root).performClick();
        // The tap's intent opens main inside Math, where the first row is Test 2.
        Intent tap = shadowOf(app).getNextStartedActivity();
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, tap).setup();
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = main.get().findViewById(res.IdRes.toolbar);
        assertEquals("Math", toolbar.getTitle().toString());
        assertEquals("Test 2", MainTest.rowTitle(main.get(), 0));

        // a mark added in the app shows on the widget once the main screen pauses
        toolbar.getMenu().performIdentifierAction(res.IdRes.fab_item_mark, 0);
        // The add action posts its dialog, so the looper runs before the dialog is fetched.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming without edits keeps the default name "New mark".
        ShadowLooper.idleMainLooper();
        // The widget refreshes on pause, so its view is fetched again afterwards.
        main.pause();
        assertEquals("Math: New mark", ((TextView) widgets.getViewFor(id).findViewById(res.IdRes.widget_title)).getText().toString());
    }
}
