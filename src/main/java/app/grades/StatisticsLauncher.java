/*
 * Drives the statistics feature for a grade item. An options dialog picks a pie chart or an HTML
 * table, and a selection flow then decides which items to analyse. That flow ends by passing a
 * TitledItems to a callback, which routes it to the chosen output. The pie path counts how often
 * each numeric value occurs in the items' XML and starts ActivityStatistics. The HTML path builds
 * a grade table on a worker thread behind a progress dialog and starts the same activity with the
 * page.
 */
package app.grades;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.hp.schoolmarks.ActivityMain;
import de.hp.schoolmarks.ActivityStatistics;

import res.IdRes;
import res.LayoutIds;
import res.RawIds;
import res.StringIds;
import model.GradeItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class StatisticsLauncher {
    /**
     * Fifteen ARGB colors, sent in this order as the item_colors extra of every pie chart,
     * whatever the number of slices.
     */
    private static final int[] PIE_COLORS = {
            0xFF3775E6,
            0xFFE51C23,
            0xFFFF9800,
            0xFF259B24,
            0xFF9C27B0,
            0xFF0099C6,
            0xFFDD4477,
            0xFF66AA00,
            0xFFB82E2E,
            0xFF316395,
            0xFF994499,
            0xFF22AA99,
            0xFFAAAA11,
            0xFF6633CC,
            0xFF0073E6
    };

    /**
     * Compares e2 before e1 so larger counts sort first: counts 5 and 2 put the count-5 entry
     * first. Values must be Integer.
     */
    private static int compareCountsDesc(Map.Entry e1, Map.Entry e2) {
        return Integer.compare((Integer) e2.getValue(), (Integer) e1.getValue());
    }

    /**
     * Sorts the entries by count, descending, and rebuilds a LinkedHashMap so iteration keeps that
     * order; Collections.sort is stable, so equal counts keep the source map's order.
     */
    private static Map sortByCount(Map map) {
        List<Map.Entry> entryList = new LinkedList<>(map.entrySet());
        Collections.sort(entryList, (e1, e2) -> compareCountsDesc(e1, e2));
        Map newMap = new LinkedHashMap();
        for (Map.Entry entry : entryList) {
            newMap.put(entry.getKey(), entry.getValue());
        }
        return newMap;
    }

    /**
     * Shows a cancelable dialog offering the two statistics views; each button dismisses it and
     * starts the selection flow for the given item.
     */
    public static void showOptions(final ActivityMain activity, final GradeItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(StringIds.statisticsTitle);
        View dialogView = View.inflate(activity, LayoutIds.statisticsOptions, null);
        builder.setView(dialogView);
        builder.setNegativeButton(StringIds.cancel, null);

        final AlertDialog dialog = builder.show();
        dialogView.findViewById(IdRes.pieChartButton).setOnClickListener((v) -> onPieClicked(dialog, activity, item, v));
        dialogView.findViewById(IdRes.htmlTableButton).setOnClickListener((v) -> onHtmlClicked(dialog, activity, item, v));
    }

    /**
     * Either returns the item itself at once or lets the user tick children in a multi-choice
     * dialog; results reach the callback only on OK, and cancel ends the flow.
     */
    private static void pickItems(final Context context, final GradeItem item, final ResultCallback callback) {
        // List of child items, without those of type 2
        ArrayList<GradeItem> items = item.getChildren();
        final ArrayList<GradeItem> pickableItems = new ArrayList<>();

        for (GradeItem i : items) {
            // Children of type 2 are never offered, and dialog positions index pickableItems, not
            // the full child list.
            if (i.getType() == 2) {
                continue;
            }
            pickableItems.add(i);
        }

        CharSequence[] values = new CharSequence[pickableItems.size()];
        final ArrayList<Integer> selection = new ArrayList<>();
        boolean hasSubjects = false;
        for (int i = 0; i < pickableItems.size(); i++) {
            values[i] = pickableItems.get(i).getName();
            if (pickableItems.get(i).getType() == 1) {
                hasSubjects = true;
            }
        }
        // With no type 1 child no dialog is shown, and the item itself is the single entry, titled
        // by its name unless it is the root, which takes the default title.
        if (!hasSubjects) {
            String title = context.getResources().getString(StringIds.defaultTitle);
            if (!item.isRoot()) {
                title = item.getName();
            }
            ArrayList<GradeItem> list = new ArrayList<>();
            list.add(item);
            callback.onResult(new TitledItems(title, list));
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // selection records checked positions in the order they were ticked; the OK handler maps
        // them back through pickableItems.
        builder
                // Specify the list array, the items to be selected by default (null for none),
                // and the listener through which to receive callbacks when items are selected
                .setMultiChoiceItems(values, null, (dialog, which, isChecked) -> toggleItem(selection, dialog, which, isChecked))
                .setPositiveButton(StringIds.ok, (dialog, id) -> onItemsConfirmed(selection, pickableItems, context, item, callback, dialog, id))
                .setNegativeButton(StringIds.cancel, null);

        builder.show();
    }

    /**
     * A root item goes straight to picking its children; any other item first asks whether to
     * analyse the item itself or its parent.
     */
    private static void showSelectionDialog(final Context context, final GradeItem item, final ResultCallback callback) {
        if (item.isRoot()) {
            pickItems(context, item, callback);
        } else {
            //Build dialog with options
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            builder.setTitle(StringIds.selectionTitle);
            View dialogView = View.inflate(context, LayoutIds.statisticsSelection, null);
            builder.setView(dialogView);
            RadioButton rb = dialogView.findViewById(IdRes.currentItemRadio);
            rb.setText(context.getResources().getString(StringIds.selectCurrentItem).replace("%s", item.getName()));
            builder.setPositiveButton(StringIds.ok, (dialog, id) -> onRadioConfirmed(dialogView, context, item, callback, dialog, id));
            builder.setNegativeButton(StringIds.cancel, null);
            builder.show();
        }
    }

    /**
     * Counts each numeric value attribute among element children, recursing only into type
     * elements. Keys are Float, so the value texts 2, 2.0 and 3 give {2.0=2, 3.0=1}.
     */
    private static void countValues(Element element, Map destinationMap) {
        NodeList list = element.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) list.item(i);
                if (e.getTagName().equals("type")) {
                    countValues(e, destinationMap);
                } else {
                    // Elements with an empty or absent value attribute are skipped, and values
                    // Float cannot parse are dropped by the empty catch.
                    if (e.getAttribute("value").equals("")) {
                        continue;
                    }

                    try {
                        Float key = Float.valueOf(e.getAttribute("value"));
                        destinationMap.put(key, destinationMap.containsKey(key) ? ((Integer) destinationMap.get(key)).intValue() + 1 : 1);
                    } catch (Exception e1) {
                    }
                }
            }
        }
    }

    /**
     * Shows a non-cancelable spinner and builds the table on a new thread; buildHtmlTable
     * dismisses the spinner itself.
     */
    private static void showHtmlProgress(final ActivityMain activity, final ArrayList<GradeItem> items, final String title) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage(activity.getResources().getString(StringIds.loading));
        dialog.show();
        new Thread(() -> buildHtmlTable(items, activity, title, dialog)).start();
    }

    /**
     * Merges the value counts of all chosen items into one map, orders it by count, and turns each
     * entry into a slice count and a label, in the same descending order.
     */
    private static void launchPieChart(final Context context, List<GradeItem> items, String title) {
        // Build graph data series
        HashMap values = new HashMap();
        // Cycle selected items
        for (GradeItem i : items) {
            // Count occurrence of values and place into hashmap count
            countValues(i.getElement(), values);
        }

        values = (HashMap) sortByCount(values);

        int[] counts = new int[values.size()];
        String[] names = new String[values.size()];
        DecimalFormat countFormat = new DecimalFormat("00");
        DecimalFormat gradeFormat = new DecimalFormat("0.###");
        int j = 0;
        for (Iterator iterator = values.entrySet().iterator(); iterator.hasNext(); j++) {
            Map.Entry i = (Map.Entry) iterator.next();
            // i.getKey() - grade, i.getValue - count
            counts[j] = ((Integer) i.getValue()).intValue();
            // The resource format gets %n as a two-digit count and %m as the grade with up to
            // three decimals, commas swapped for dots: count 3 for grade 2.5 gives 03 and 2.5.
            names[j] = context.getResources().getString(StringIds.pieLabelFormat).replace("%n", countFormat.format(i.getValue())).replace("%m", gradeFormat.format(i.getKey()).replace(",", "."));
        }

        // Launch activity with pie chart
        Intent intent = new Intent(context, ActivityStatistics.class);
        intent.putExtra("hasPieExtras", true);
        intent.putExtra("title", title);
        intent.putExtra("item_values", counts);
        intent.putExtra("item_names", names);
        intent.putExtra("item_colors", PIE_COLORS);
        context.startActivity(intent);
    }

    /**
     * Returns the row stored under key, or failing that one whose key matches it
     * case-insensitively, ignoring surrounding blanks. An exact hit stays in the map; a loose hit
     * is removed, so the caller re-stores it under the new spelling. With no match, a new empty
     * map is returned unstored.
     */
    private static HashMap takeMapIgnoreCase(HashMap map, String key) {
        if (map.containsKey(key)) {
            return (HashMap) map.get(key);
        }
        for (Map.Entry i : (Set<Map.Entry>) map.entrySet()) {
            if (((String) i.getKey()).toLowerCase().trim().equals(key.toLowerCase().trim())) {
                HashMap v = (HashMap) i.getValue();
                map.remove(i.getKey());
                return v;
            }
        }

        return new HashMap();
    }

    private static void showPieChart(final ActivityMain activity, TitledItems pickedItems) {
        List<GradeItem> items = (List<GradeItem>) pickedItems.items;
        String title = (String) pickedItems.title;
        launchPieChart(activity, items, title);
    }

    private static void onPieClicked(final AlertDialog dialog, final ActivityMain activity, final GradeItem item, View v) {
        dialog.dismiss();
        showSelectionDialog(activity, item, result -> showPieChartResult(activity, (TitledItems) result));
    }

    private static void showHtmlTable(final ActivityMain activity, TitledItems pickedItems) {
        // This cast relies on the selection flow, which builds items as an ArrayList in every path
        // shown here.
        ArrayList<GradeItem> items = (ArrayList<GradeItem>) pickedItems.items;
        String title = (String) pickedItems.title;
        showHtmlProgress(activity, items, title);
    }

    private static void onHtmlClicked(final AlertDialog dialog, final ActivityMain activity, final GradeItem item, View v) {
        dialog.dismiss();
        showSelectionDialog(activity, item, result -> showHtmlTableResult(activity, (TitledItems) result));
    }

    /**
     * Keeps selection in step with the check boxes; Integer.valueOf makes remove delete the index
     * by value, not by position.
     */
    private static void toggleItem(ArrayList<Integer> selection, DialogInterface dialog, int which, boolean isChecked) {
        if (isChecked) {
            selection.add(which);
        } else if (selection.contains(which)) {
            selection.remove(Integer.valueOf(which));
        }
    }

    /**
     * Resolves ticked positions to items, sorts them with GradeItem.sortItems and reports them;
     * with nothing ticked, the callback still gets an empty list.
     */
    private static void onItemsConfirmed(ArrayList<Integer> selection, ArrayList<GradeItem> pickableItems, Context context, GradeItem item, ResultCallback callback, DialogInterface dialog, int id) {
        ArrayList<GradeItem> picked = new ArrayList<>();
        for (Integer i : selection) {
            picked.add(pickableItems.get(i));
        }
        GradeItem.sortItems(picked);
        String title = context.getResources().getString(StringIds.defaultTitle);
        // A single pick is titled by its own name; several picks use the parent item's name unless
        // that item is the root, which keeps the default title.
        if (picked.size() == 1) {
            title = picked.get(0).getName();
        } else if (!item.isRoot()) {
            title = item.getName();
        }
        callback.onResult(new TitledItems(title, picked));
    }

    /**
     * Routes to picking the children of the current item or of its parent, depending on which
     * radio button is checked.
     */
    private static void onRadioConfirmed(View dialogView, Context context, GradeItem item, ResultCallback callback, DialogInterface dialog, int id) {
        if (((RadioButton) dialogView.findViewById(IdRes.currentItemRadio)).isChecked()) {
            pickItems(context, item, callback);
            return;
        }

        if (((RadioButton) dialogView.findViewById(IdRes.parentItemRadio)).isChecked()) {
            pickItems(context, item.getParent(), callback);
            return;
        }

        Toast.makeText(context, StringIds.nothingSelected, Toast.LENGTH_LONG).show();
        showSelectionDialog(context, item, callback);
    }

    private static void startActivityOnUi(ActivityMain activity, Intent intent) {
        activity.startActivity(intent);
    }

    // Names are user data and must not be interpreted as markup
    private static String escapeHtml(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Runs off the UI thread. Rows are keyed by child name and columns by chosen item name, so
     * children sharing a name across items land in one row. Rows are sorted by name, and the table
     * replaces {CONTENT} in the raw HTML template.
     */
    private static void buildHtmlTable(ArrayList<GradeItem> items, final ActivityMain activity, String title, final ProgressDialog dialog) {
        // child name -> (parent name -> grade)
        HashMap ySource = new HashMap();
        for (GradeItem parent : items) {
            String parentName = parent.getName();
            for (GradeItem i : parent.getChildren()) {
                String name = i.getName();
                HashMap hash = takeMapIgnoreCase(ySource, name);
                if (i.getType() == 1) {
                    float average = GradeCalculator.computeAverage(i);
                    // Type 1 children give their computed average and type 0 children their parsed
                    // value; if two chosen items share a name, the later grade overwrites the
                    // earlier in that column.
                    hash.put(parentName, average);
                    ySource.put(name, hash);
                    continue;
                }

                if (i.getType() == 0) {
                    float grade = GradeCalculator.parseGrade(i.getValue());
                    hash.put(parentName, grade);
                    ySource.put(name, hash);
                    continue;
                }
                // A row taken above under another spelling is put back.
                if (!hash.isEmpty()) ySource.put(name, hash);
            }
        }

        ArrayList<HashMap> superHash = new ArrayList<>();
        for (Map.Entry<String, HashMap> i : (Set<Map.Entry<String, HashMap>>) ySource.entrySet()) {
            HashMap temp = new HashMap();
            temp.put("name", i.getKey());
            temp.put("content", i.getValue());
            superHash.add(temp);
        }

        Collections.sort(superHash, new NameComparator());

        StringBuilder result = new StringBuilder("<table><tr><td>&nbsp;</td>");
        for (GradeItem i : items) {
            String itemName = i.getName();
            result.append("<td><strong>").append(escapeHtml(itemName)).append("</strong></td>");
        }
        result.append("</tr>");
        for (HashMap hash : superHash) {
            String superKey = (String) hash.get("name");
            HashMap h = (HashMap) hash.get("content");
            result.append("<tr><td><strong>").append(escapeHtml(superKey)).append("</strong></td>");
            for (GradeItem i : items) {
                String key = i.getName();
                // -5 marks a missing grade
                float val = h.containsKey(key) ? ((Float) h.get(key)).floatValue() : -5.0F;
                // Each cell is looked up by the column item's name; an absent grade prints a dash,
                // a present one goes through GradeCalculator.formatGrade.
                result.append("<td>").append(val == -5.0F ? "-" : GradeCalculator.formatGrade(val)).append("</td>");
            }
            result.append("</tr>");
        }
        result.append("</table>");

        // readStream reads the whole template as one token, and the table text replaces every
        // {CONTENT} occurrence.
        result = new StringBuilder(TextUtils2.readStream(activity.getResources().openRawResource(RawIds.htmlTemplate)).replace("{CONTENT}", result.toString()));

        final Intent intent = new Intent(activity, ActivityStatistics.class);
        intent.putExtra("hasHTMLExtras", true);
        intent.putExtra("HTML", result.toString());
        intent.putExtra("title", title);
        activity.runOnUiThread(() -> startActivityOnUi(activity, intent));
        try {
            // The spinner stays up about three seconds after the activity start is posted; an
            // interrupt just ends the wait early.
            Thread.sleep(3000);
        } catch (Exception exc) {
        }
        activity.runOnUiThread(() -> dialog.dismiss());
    }

    private static void showPieChartResult(ActivityMain activity, TitledItems pickedItems) {
        showPieChart(activity, pickedItems);
    }

    private static void showHtmlTableResult(ActivityMain activity, TitledItems pickedItems) {
        showHtmlTable(activity, pickedItems);
    }
}
