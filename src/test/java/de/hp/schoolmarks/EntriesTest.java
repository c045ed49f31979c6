/*
 * UI and model tests for editing entries in ActivityMain. They cover adding marks, changes and
 * subjects from the toolbar menu, editing a mark with its date and colour pickers, copy, move and
 * delete from the long-press menu, templates, numbered bulk marks, resetting values, and bulk
 * renaming with drag reordering. They also test the averaging, ordering and clearing rules of
 * GradeItem and GradeCalculator. The static helpers act on the latest shown dialog or on rows of
 * the mark list, and idle the main looper after each action so dialogs and list updates settle.
 * Saved state is read back by XPath from the DATA string in the default preferences.
 */
package de.hp.schoolmarks;

import static de.hp.schoolmarks.MainTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.grades.GradeCalculator;
import app.grades.XmlStore;
import model.GradeItem;
import res.IdRes;

@RunWith(RobolectricTestRunner.class)
public class EntriesTest {
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        // Advancing the looper clock by 400 ms, not just running pending tasks, lets delayed work
        // after the button press run too.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static void type(int id, String text) {
        ((TextView) dialog().findViewById(id)).setText(text);
    }

    /** The attribute of the element that xpath selects in the saved data; null when there is none. */
    static String saved(String xpath, String attribute) {
        // Parses the stored DATA string anew on each call, so it reads the latest save.
        org.w3c.dom.Element e = XmlStore.findByXPath(XmlStore.parse(prefs().getString("DATA", "")), xpath);
        return e == null ? null : e.getAttribute(attribute);
    }

    @Test
    public void addsMarkEntryAndCancelsSubject() {
        ActivityMain a = start(null);
        menu(a, IdRes.fab_item_mark);
        type(IdRes.nameInput, "Quiz");
        type(IdRes.gradeInput, "2");
        press(DialogInterface.BUTTON_POSITIVE);
        // A mark added at the top level is saved as /data/mark, with its grade held in the value
        // attribute.
        assertEquals("2", saved("/data/mark[@name='Quiz']", "value"));
        assertEquals("Quiz", rowTitle(a, 0));

        menu(a, IdRes.fab_item_change);
        type(IdRes.nameInput, "Term 2");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Term 2", rowTitle(a, 1));
        // A change row has no value view, unlike a mark row.
        assertNull(list(a).findViewHolderForAdapterPosition(1).itemView.findViewById(IdRes.row_value));
        assertNotNull(saved("/data/change[@name='Term 2']", "created"));

        menu(a, IdRes.fab_item_subject);
        // Cancelling the subject dialog adds no type element and leaves the list at two rows.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(saved("/data/type", "name"));
        assertEquals(2, list(a).getAdapter().getItemCount());

        menu(a, IdRes.fab_item_mark);    // dismissed with back: not saved
        type(IdRes.nameInput, "Quiz 2");
        dialog().cancel();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(saved("/data/mark[@name='Quiz 2']", "name"));
        assertEquals(2, list(a).getAdapter().getItemCount());
    }

    @Test
    public void editsMarkWithDateAndColourPickers() {
        ActivityMain a = start(TWO_SUBJECTS);
        // The first tap opens Math; the second opens the editor for its first mark, Test 1.
        tap(a, 0, false);
        tap(a, 0, false);
        assertEquals("Test 1", ((TextView) dialog().findViewById(IdRes.nameInput)).getText().toString());
        assertEquals("2", ((TextView) dialog().findViewById(IdRes.gradeInput)).getText().toString());
        AlertDialog editor = dialog();
        type(IdRes.gradeInput, "1.5");
        type(IdRes.weightInput, "2");
        type(IdRes.commentInput, "oral");
        ((android.widget.Spinner) editor.findViewById(IdRes.calculationSpinner)).setSelection(1);
        editor.findViewById(IdRes.dateButton).performClick();
        ShadowLooper.idleMainLooper();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based, so this picks 3 May 2024. It is saved as "3/4/2024":
        // day, zero-based month, year, as the parseDate check in the ordering test confirms.
        picker.updateDate(2024, 4, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.findViewById(IdRes.colorPreview).performClick();
        ShadowLooper.idleMainLooper();
        // Picks the entry at position 3 of the colour list; its colour is compared with the saved
        // attribute below.
        dialog().getListView().performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The row shows the new value with two decimals.
        assertEquals("1.50", value(a, 0));
        String m = "//mark[@name='Test 1']";
        assertEquals("1.5 2 oral 1 3/4/2024 " + 0xFF259B24, saved(m, "value") + " " + saved(m, "weight") + " " + saved(m, "comment") + " " + saved(m, "calculation") + " " + saved(m, "date") + " " + saved(m, "color"));
        tap(a, 0, false);
        // The chosen calculation is restored when the editor reopens.
        assertEquals(1, ((android.widget.Spinner) dialog().findViewById(IdRes.calculationSpinner)).getSelectedItemPosition());
    }

    @Test
    public void longPressCopiesMovesAndDeletes() {
        ActivityMain a = start(TWO_SUBJECTS);
        tap(a, 0, false);
        tap(a, 0, true);    // copy, cancel and copy again at once: the bar stays
        dialog().getListView().performItemClick(null, 1, 1);
        a.findViewById(IdRes.action_bar_first_button).performClick();
        list(a).findViewHolderForAdapterPosition(0).itemView.findViewById(IdRes.row_container).performLongClick();
        dialog().getListView().performItemClick(null, 1, 1);
        row(a, 0);
        // A nonzero height shows the action bar is open again after the quick second copy; its
        // first button then cancels it.
        assertNotEquals(0, a.findViewById(IdRes.action_bar).getLayoutParams().height);
        click(a, IdRes.action_bar_first_button);
        for (int which = 1; which <= 2; which++) {    // copy Test 1, then move Test 2, into German
            tap(a, which - 1, true);
            assertEquals("Edit Copy Move Delete", items());
            dialog().getListView().performItemClick(null, which, which);
            // The row picked for copying or moving is dimmed to alpha 0.3.
            assertEquals(0.3f, row(a, which - 1).getAlpha(), 0);
            // Back leaves Math with the bar still open; tapping German (row 1) enters it, and the
            // bar's second button reads "Insert here".
            a.onBackPressed();
            ShadowLooper.idleMainLooper();
            tap(a, 1, false);
            assertEquals("Insert here", ((TextView) a.findViewById(IdRes.action_bar_second_button)).getText().toString());
            click(a, IdRes.action_bar_second_button);
            // Round one places Test 1 at German's position 0, and round two places Test 2 at
            // position 1.
            assertEquals("Test " + which, rowTitle(a, which - 1));
            a.onBackPressed();
            ShadowLooper.idleMainLooper();
            // Back to the top level, then into Math again for the next round.
            tap(a, 0, false);
        }
        // Math keeps only the copied Test 1, since Test 2 was moved. Three marks remain in the
        // document: Test 1 in Math, and Test 1 and Test 2 in German.
        assertEquals(1, list(a).getAdapter().getItemCount());
        assertEquals("Test 1", saved("/data/type[@name='Math']/mark", "name"));
        assertEquals(3, XmlStore.parse(prefs().getString("DATA", "")).getElementsByTagName("mark").getLength());

        tap(a, 0, true);
        // Position 3 is Delete, which asks for confirmation first.
        dialog().getListView().performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();
        assertEquals("Do you really want to delete Test 1?", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list(a).getAdapter().getItemCount());
        assertNull(saved("/data/type[@name='Math']/mark", "name"));
    }

    @Test
    public void savesInsertsAndDeletesTemplate() {
        ActivityMain a = start(TWO_SUBJECTS);
        tap(a, 0, true);
        // A subject row's long-press menu has a fifth item, "Save as template".
        assertEquals("Edit Copy Move Delete Save as template", items());
        dialog().getListView().performItemClick(null, 4, 4);
        ShadowLooper.idleMainLooper();
        type(IdRes.template_name, "Term");
        ((RadioButton) dialog().findViewById(IdRes.option_clear_values)).setChecked(true);
        // With the clear-values option checked, the template keeps the marks but with empty
        // values.
        press(DialogInterface.BUTTON_POSITIVE);

        // Opens German and loads the template into it as a sub-subject "Term"; Math's own marks
        // keep their values.
        tap(a, 1, false);
        menu(a, IdRes.action_load_template);
        templates().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Term", rowTitle(a, 0));
        assertEquals("", saved("/data/type[@name='German']/type[@name='Term']/mark[@name='Test 2']", "value"));
        assertEquals("2", saved("/data/type[@name='Math']/mark[@name='Test 1']", "value"));

        menu(a, IdRes.action_load_template);
        // A long press on a template asks to delete it. After OK, the dialog shows no_templates
        // and the templates preferences are empty.
        templates().getOnItemLongClickListener().onItemLongClick(templates(), null, 0, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(res.StringIds.no_templates), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(a.getSharedPreferences("templates", 0).getAll().isEmpty());
    }

    @Test
    public void addsManyNumberedMarks() {
        ActivityMain a = start(TWO_SUBJECTS);
        tap(a, 1, false);
        menu(a, IdRes.menu_more_ok);
        // The % in the name becomes a running number, padded to two digits as in "Quiz 01".
        type(IdRes.add_marks_count, "12");
        type(IdRes.add_marks_name, "Quiz %");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(12, list(a).getAdapter().getItemCount());
        assertEquals("Quiz 01", rowTitle(a, 0));
        assertEquals("Quiz 12", rowTitle(a, 11));
        // Each added mark gets weight 1; mark[12] is the twelfth mark in document order.
        assertEquals("1", saved("/data/type[@name='German']/mark[12][@name='Quiz 12']", "weight"));

        // The second run, with no count typed, adds nothing, and the list stays at twelve rows.
        menu(a, IdRes.menu_more_ok);
        type(IdRes.add_marks_name, "Quiz %");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(12, list(a).getAdapter().getItemCount());
    }

    @Test
    public void resetsValuesOfCurrentSubject() throws Exception {
        // An extra top-level Oral mark checks that resetting the current subject leaves marks
        // outside it alone.
        ActivityMain a = start(TWO_SUBJECTS.replace("</data>", "<mark name=\"Oral\" value=\"4\" weight=\"1\" created=\"9\"/></data>"));
        tap(a, 0, false);
        menu(a, IdRes.action_edit_current);
        AlertDialog choice = dialog();
        // The first OK opens a second dialog instead of acting at once.
        press(DialogInterface.BUTTON_POSITIVE);
        assertNotSame(choice, dialog());
        ((RadioButton) dialog().findViewById(IdRes.edit_current_view_rb_subject)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        // The reset finishes asynchronously, so this loop polls until row 1 shows a blank, for at
        // most 1000 rounds of 5 ms.
        for (int i = 0; i < 1000 && !" ".equals(value(a, 1)); i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(" ", value(a, 0));
        // A reset value is stored as an empty string and shown as a blank; Oral at the top level
        // keeps its 4.
        assertEquals("", saved("//mark[@name='Test 2']", "value"));
        assertEquals("4", saved("//mark[@name='Oral']", "value"));
    }

    @Test
    public void bulkRenamesReordersAndClearsNames() {
        ActivityMain a = start(TWO_SUBJECTS);
        tap(a, 0, false);
        // Rename mode makes the titles editable and shows drag handles.
        menu(a, IdRes.action_rename_marks);
        ((TextView) row(a, 0).findViewById(IdRes.row_title)).setText("Algebra");
        View handle = row(a, 0).findViewById(IdRes.row_handle);
        assertEquals(View.VISIBLE, handle.getVisibility());
        // The drag starts 5 px inside the handle's top-left corner; h is the row height, used to
        // space the moves.
        int h = row(a, 0).getHeight(), x = handle.getLeft() + 5, y = handle.getTop() + 5;
        for (int i = 0; i < 4; i++) {    // down on the first row's handle, drag it below the second, release
            // The action is 0 (down) for the first event, 1 (up) for the last, and 2 (move) in
            // between. y grows by about half a row per step plus i px, so at i=3 it ends h*3/2+3
            // px below the start, past the second row.
            list(a).dispatchTouchEvent(android.view.MotionEvent.obtain(0, i, i == 0 ? 0 : i == 3 ? 1 : 2, x, y + h * i / 2 + i, 0));
            ShadowLooper.idleMainLooper();
        }
        // The second button saves both the new title and the new order.
        click(a, IdRes.action_bar_second_button);
        assertEquals("Test 2", rowTitle(a, 0));
        assertEquals("Algebra", rowTitle(a, 1));
        // The new title goes to custom_name while name stays "Test 1", and number holds 1, the
        // mark's new position.
        assertEquals("Algebra 1", saved("//mark[@name='Test 1']", "custom_name") + " " + saved("//mark[@name='Test 1']", "number"));
        // Once saved, the titles are no longer editable.
        assertFalse(row(a, 0).findViewById(IdRes.row_title).isEnabled());

        menu(a, IdRes.action_rename_marks);
        ((TextView) row(a, 1).findViewById(IdRes.row_title)).setText("Geometry");
        // The first button discards the edit: "Geometry" is dropped and "Algebra" stays.
        click(a, IdRes.action_bar_first_button);
        assertEquals("Algebra", rowTitle(a, 1));

        menu(a, IdRes.action_clear_names);
        assertEquals("Test 1", rowTitle(a, 1));
        assertEquals("", saved("//mark[@name='Test 1']", "custom_name"));
        // The snackbar action undoes the clearing, both in the view and in storage.
        click(a, com.google.android.material.R.id.snackbar_action);
        assertEquals("Algebra", rowTitle(a, 1));
        assertEquals("Algebra", saved("//mark[@name='Test 1']", "custom_name"));
    }

    @Test
    public void averagesWeighNestedSubjectsAndSumInMode1() {
        // Subject 0: (5*2+4*1)/(2+1) = 14/3; the weight-0, empty and non-numeric marks do not
        // change it. Subject 1 uses calculation 1, so getGrade sums weighted values: 2*2+3*1 = 7.
        // The empty subject 2 returns -5. The root weighs the subjects by their weights,
        // (14/3*1+7*3)/(1+3), and leaves the empty subject out.
        GradeItem root = new GradeItem(XmlStore.parse("<data>"
                + "<type weight='1'><mark value='5' weight='2'/><mark value='4' weight='1'/><mark value='1' weight='0'/><mark value='' weight='1'/><mark value='x' weight='1'/></type>"
                + "<type weight='3' calculation='1'><mark value='2' weight='2'/><mark value='3' weight='1'/></type>"
                + "<type weight='1'/></data>").getDocumentElement());
        java.util.List<GradeItem> subjects = root.getChildren();
        assertEquals(14 / 3f, subjects.get(0).getAverage(), 1e-4);
        assertEquals(7, subjects.get(1).getGrade(), 1e-4);
        assertEquals(-5, subjects.get(2).getAverage(), 0);
        assertEquals((14 / 3f + 21) / 4, root.getAverage(), 1e-4);
    }

    @Test
    public void ordersByNumberThenCreatedReadsDatesAndClearsOrRemovesValues() {
        String xml = "<type><mark created='5' name='c' value='2'/><change created='5x2' name='a' value='1'/><mark created='5x10' name='b' value='3'/>"
                + "<mark created='9' name='n' number='0' value='4'/><type name='o'><mark value='4'/></type></type>";
        String names = "";
        // Children are ordered n, o, c, a, b. n comes first with its number 0, o without a created
        // attribute follows, then c(5), a(5x2), b(5x10). 5x2 sorting before 5x10 shows the part
        // after x is compared as a number.
        for (GradeItem item : (java.util.List<GradeItem>) new GradeItem(XmlStore.parse(xml).getDocumentElement()).getChildren()) names += item.getTitle();
        assertEquals("nocab", names);

        // parseDate reads day, zero-based month and year; a string without that form gives 0
        // millis.
        assertEquals("2024-05-03", new java.text.SimpleDateFormat("yyyy-MM-dd").format(app.grades.TextUtils2.parseDate("3/4/2024").getTime()));
        assertEquals(0, app.grades.TextUtils2.parseDate("2024").getTimeInMillis());

        org.w3c.dom.Element cleared = XmlStore.parse(xml).getDocumentElement(), removed = XmlStore.parse(xml).getDocumentElement();
        GradeCalculator.clearValues(cleared);
        // clearValues empties every one-character value attribute, nested ones too, and keeps all
        // elements; serialize writes double quotes, hence the replace.
        assertEquals(xml.replaceAll("value='.'", "value=''").replace('\'', '"'), XmlStore.serialize(cleared));
        GradeCalculator.removeValueElements(removed);
        // removeValueElements drops the marks and the change at every level and keeps the sub-type
        // o, now empty.
        assertEquals("<type><type name=\"o\"/></type>", XmlStore.serialize(removed));
    }

    static ListView templates() {
        // The template list is the first child of the dialog's custom view.
        return (ListView) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    static void click(ActivityMain a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String items() {
        android.widget.ListAdapter items = dialog().getListView().getAdapter();
        String text = "";
        for (int i = 0; i < items.getCount(); i++) text += (i > 0 ? " " : "") + items.getItem(i);
        return text;
    }

    static View row(ActivityMain a, int position) {
        // Idles 500 ms and lays out the list through rowTitle, so the view holder at that position
        // exists.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        rowTitle(a, position);
        return list(a).findViewHolderForAdapterPosition(position).itemView.findViewById(IdRes.row_container);
    }

    static void tap(ActivityMain a, int position, boolean longPress) {
        if (longPress) row(a, position).performLongClick(); else row(a, position).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String value(ActivityMain a, int position) {
        // The value view is a sibling of the row container, so it is found through the container's
        // parent.
        return ((TextView) ((View) row(a, position).getParent()).findViewById(IdRes.row_value)).getText().toString();
    }
}
