/*
 * Manages reusable XML templates through a TemplateStore and dialogs. showSaveDialog deep-copies a
 * DOM element, asks for a name and whether to clear or remove values, then serializes the copy
 * into a new Template. showTemplatePicker lists the stored templates. A tap parses the chosen
 * template and imports its root into the target element's document with a fresh weight and
 * creation time, then saves the document and passes the new item to the callback. A long press
 * asks to delete the template and then reopens the picker. Saving leaves the source element
 * untouched; only inserting changes the document.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.data.TemplateStore;
import model.GradeItem;
import app.model.Template;
import res.IdRes;
import res.LayoutIds;
import res.StringIds;
import app.grades.GradeCalculator;
import app.grades.ResultCallback;
import app.grades.XmlStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TemplateManager {
    private final Context context;
    private final TemplateStore templateStore;

    public TemplateManager(Context context) {
        this.context = context;
        this.templateStore = new TemplateStore(context);
    }

    /**
     * Takes the Template from the row map, deletes it, then reopens the picker so the list is
     * rebuilt from the store without it.
     */
    private void deleteTemplate(List list, int position, final Element element, final ResultCallback resultCallback, DialogInterface dialogInterface, int which) {
        this.templateStore.deleteTemplate((Template) ((HashMap) list.get(position)).get("template"));
        showTemplatePicker(element, resultCallback);
    }

    /**
     * Dismisses the picker before asking. OK deletes and reopens the picker, while cancel leaves
     * it closed. Every %n in the message is replaced with the row's name. The list here holds the
     * row maps built in showTemplatePicker, not the Template objects. Returning true consumes the
     * long press so no tap follows it.
     */
    private boolean confirmDelete(final AlertDialog dialog, final List list, final Element element, final ResultCallback resultCallback, AdapterView adapterView, View view, final int position, long id) {
        dialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(StringIds.delete_template);
        builder.setMessage(this.context.getResources().getString(StringIds.delete_template_confirm).replace("%n", (String) ((HashMap) list.get(position)).get("name")));
        builder.setCancelable(true);
        builder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                TemplateManager.this.deleteTemplate(list, position, element, resultCallback, dialogInterface, which);
            }
        });
        builder.setNegativeButton(StringIds.cancel, null);
        builder.show();
        return true;
    }

    private static void ignore(DialogInterface dialogInterface, int which) {
    }

    /**
     * Indexes the Template list directly by position. This matches the row maps because the rows
     * were built from it in the same order.
     */
    private void insertTemplate(AlertDialog dialog, List list, Element element, ResultCallback resultCallback, AdapterView adapterView, View view, int position, long id) {
        dialog.dismiss();
        NodeList childNodes = XmlStore.parse(((Template) list.get(position)).getContent()).getChildNodes();
        // Only the first child of the parsed result is taken, and it must be an Element for the
        // cast. It is imported deep because a node from another document cannot be appended as it
        // is.
        Element inserted = (Element) element.getOwnerDocument().importNode(childNodes.item(0), true);
        inserted.setAttribute("weight", "0");
        inserted.setAttribute("created", System.currentTimeMillis() + "");
        element.appendChild(inserted);
        // The document is saved before the callback runs, so the callback sees the inserted item
        // already persisted.
        XmlStore.save(this.context, element.getOwnerDocument());
        resultCallback.onResult(new GradeItem(inserted));
    }

    /**
     * The typed name goes both on the copy's name attribute and into the Template. If neither
     * value option is checked, the values stay as they are. If serialization gives null content,
     * nothing is stored and an error toast is shown instead.
     */
    private void saveTemplateFromDialog(View view, Element element, DialogInterface dialogInterface, int which) {
        String name = ((EditText) view.findViewById(IdRes.template_name)).getText().toString();
        element.setAttribute("name", name);
        if (((RadioButton) view.findViewById(IdRes.option_clear_values)).isChecked()) {
            GradeCalculator.clearValues(element);
        } else if (((RadioButton) view.findViewById(IdRes.option_remove_values)).isChecked()) {
            GradeCalculator.removeValueElements(element);
        }
        Template template = new Template(name, XmlStore.serialize(element));
        if (template.getContent() != null) {
            this.templateStore.addTemplate(template);
            Toast.makeText(this.context, StringIds.template_saved, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this.context, "Error creating template", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Works on a deep clone, so the dialog's later edits never reach the document. The name field
     * is prefilled from the element's name attribute. A DOMException raised while preparing the
     * dialog shows toasts instead of propagating.
     */
    public void showSaveDialog(Element element) {
        try {
            // Only element nodes can be saved.
            if (element.getNodeType() != Node.ELEMENT_NODE) {
                Toast.makeText(this.context, "ERROR #AA", Toast.LENGTH_LONG).show();
                return;
            }
            final Element copy = (Element) element.cloneNode(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setTitle(StringIds.save_template);
            final View dialogView = View.inflate(this.context, LayoutIds.dialog_save_template, null);
            builder.setView(dialogView);
            ((EditText) dialogView.findViewById(IdRes.template_name)).setText(element.getAttribute("name"));
            builder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    TemplateManager.this.saveTemplateFromDialog(dialogView, copy, dialogInterface, which);
                }
            });
            builder.setNegativeButton(StringIds.cancel, null);
            builder.show();
        } catch (DOMException unused) {
            Toast.makeText(this.context, "Permanent error: Your Android version contains a bug that prevents this operation.", Toast.LENGTH_LONG).show();
            Toast.makeText(this.context, "Permanent error: Your Android version contains a bug that prevents this operation.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With no templates, only a message dialog appears. Otherwise the dialog is shown first and
     * its ListView is filled afterwards. Each row map carries "name" for display and "template"
     * for deletion.
     */
    public void showTemplatePicker(final Element element, final ResultCallback resultCallback) {
        final List templates = this.templateStore.getTemplates();
        if (templates.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setTitle(StringIds.templates);
            builder.setMessage(StringIds.no_templates);
            builder.setCancelable(true);
            builder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    TemplateManager.ignore(dialogInterface, which);
                }
            });
            builder.show();
            return;
        }
        AlertDialog.Builder pickerBuilder = new AlertDialog.Builder(this.context);
        pickerBuilder.setTitle(StringIds.templates);
        pickerBuilder.setCancelable(true);
        pickerBuilder.setNegativeButton(StringIds.cancel, null);
        ListView listView = new ListView(this.context);
        pickerBuilder.setView(listView);
        // The shown dialog is kept so the tap and long-press handlers can dismiss it.
        final AlertDialog shownDialog = pickerBuilder.show();
        final ArrayList rows = new ArrayList();
        Iterator iterator = templates.iterator();
        while (iterator.hasNext()) {
            Template template = (Template) iterator.next();
            HashMap map = new HashMap();
            map.put("name", template.getName());
            map.put("template", template);
            rows.add(map);
        }
        // SimpleAdapter puts each row's "name" value into the built-in layout's text1 view.
        listView.setAdapter(new SimpleAdapter(this.context, rows, android.R.layout.simple_list_item_1, new String[]{"name"}, new int[]{android.R.id.text1}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                TemplateManager.this.insertTemplate(shownDialog, templates, element, resultCallback, adapterView, view, position, id);
            }
        });
        listView.setLongClickable(true);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
                return TemplateManager.this.confirmDelete(shownDialog, rows, element, resultCallback, adapterView, view, position, id);
            }
        });
    }
}
