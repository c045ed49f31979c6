/*
 * Robolectric tests of the statistics flow. The main menu opens a chooser through
 * DataExchangeTest.menu, then pick() clicks rows of the following list and confirms. The intent to
 * ActivityStatistics is checked and then replayed to show either the pie chart or the HTML table.
 * NESTED holds a nested type, a change entry and marks with empty or non-numeric values, so that
 * counting and row matching are exercised.
 */
package de.hp.schoolmarks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    // "test" in German shares the row of Math's "Test"
    static final String NESTED = "<data><type name=\"Math\" weight=\"1\" created=\"1\"><change name=\"Term\" created=\"2\"/>"
            + "<mark name=\"Test\" value=\"2\" weight=\"1\" created=\"3\"/><type name=\"Oral\" weight=\"1\" created=\"4\">"
            + "<mark name=\"o1\" value=\"2.5\" weight=\"1\" created=\"5\"/><mark name=\"o2\" value=\"2.5\" weight=\"1\" created=\"6\"/>"
            + "<mark name=\"o3\" value=\"\" weight=\"1\" created=\"7\"/><mark name=\"o4\" value=\"x\" weight=\"1\" created=\"8\"/></type></type>"
            + "<type name=\"German\" weight=\"1\" created=\"9\"><mark name=\"test\" value=\"4\" weight=\"1\" created=\"10\"/></type></data>";

    /**
     * Clicks each given list position of the latest dialog as if tapped, presses the positive
     * button and idles the looper so the work that follows runs.
     */
    static void pick(int... positions) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int p : positions) list.performItemClick(list.getChildAt(p), p, p);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pieChartOfParentCountsNestedValuesAndUpCloses() {
        ActivityMain activity = MainTest.start(NESTED);
        // Tapping row 0 opens Math, which the next dialog can then offer as the parent item.
        MainTest.list(activity).findViewHolderForAdapterPosition(0).itemView.findViewById(res.IdRes.row_container).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog selection = DataExchangeTest.menu(activity, res.IdRes.action_statistics, res.IdRes.pieChartButton);
        // The parentItemRadio option restricts the chart to the opened item.
        selection.findViewById(res.IdRes.parentItemRadio).performClick();
        selection.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        pick(0);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityStatistics.class.getName(), intent.getComponent().getClassName());
        assertEquals("Math", intent.getStringExtra("title"));
        // All nested marks are counted: o1 and o2 give 2.5 twice and Test gives 2 once, while o3
        // (empty) and o4 ("x") add no slice. Each name pairs a value with its count padded to two
        // digits, as in "2.5 (02x)".
        assertArrayEquals(new int[]{2, 1}, intent.getIntArrayExtra("item_values"));
        assertArrayEquals(new String[]{"2.5 (02x)", "2 (01x)"}, intent.getStringArrayExtra("item_names"));

        ActivityStatistics stats = Robolectric.buildActivity(ActivityStatistics.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Statistics - Math", stats.getTitle().toString());
        ImageView chart = stats.findViewById(res.IdRes.pie_chart);
        Bitmap pie = ((BitmapDrawable) chart.getDrawable()).getBitmap();
        // The bitmap is made at the view's measured width, so layout must already have run.
        assertTrue(chart.getMeasuredWidth() > 0 && pie.getWidth() == chart.getMeasuredWidth());
        Set<Integer> colors = new HashSet<>();
        for (int x = 0; x < pie.getWidth(); x++) for (int y = 0; y < pie.getHeight(); y++) colors.add(pie.getPixel(x, y));
        // The whole bitmap is scanned, and only the presence of these two slice colors is
        // required.
        assertTrue(colors.contains(0xFF3775E6) && colors.contains(0xFFE51C23));
        // Up finishes the statistics screen.
        shadowOf(stats).clickMenuItem(android.R.id.home);
        assertTrue(stats.isFinishing());
    }

    @Test
    public void tableComparesPickedSubjectsRowByChildName() throws Exception {
        ActivityMain activity = MainTest.start(NESTED);
        DataExchangeTest.menu(activity, res.IdRes.action_statistics, res.IdRes.htmlTableButton);
        // Positions 0 and 1 pick Math and German.
        pick(0, 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The table is built while a progress dialog shows, so the started intent is read only
        // after that dialog closes.
        MainTest.await(() -> !progress.isShowing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("All subjects", intent.getStringExtra("title"));
        String html = intent.getStringExtra("HTML");
        // The header row starts with an empty &nbsp; cell, and each value has two decimals. Oral
        // exists only in Math, so German gets "-". The change entry Term gets no row of its own.
        assertTrue(html, html.startsWith("<!DOCTYPE html>") && html.contains("<table><tr><td>&nbsp;</td><td><strong>Math</strong></td><td><strong>German</strong></td></tr>"
                + "<tr><td><strong>Oral</strong></td><td>2.50</td><td>-</td></tr><tr><td><strong>test</strong></td><td>2.00</td><td>4.00</td></tr></table>"));

        ActivityStatistics stats = Robolectric.buildActivity(ActivityStatistics.class, intent).setup().get();
        WebView web = stats.findViewById(res.IdRes.statistics_web);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The HTML extra is loaded into the WebView, and the pie chart view is hidden.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("Oral"));
        assertEquals(View.GONE, stats.findViewById(res.IdRes.pie_chart).getVisibility());
    }
}
