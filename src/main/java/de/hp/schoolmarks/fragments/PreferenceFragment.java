/*
 * Builds the settings screen from an XML resource and wires three entries to dialogs: highlight
 * settings, about, and restoring an automatic backup. The highlight dialog reads and writes
 * "highlight_state" (0, 1 or 2) and "highlight_value" in the default preferences. The restore
 * dialog lists the non-empty slots BACKUP_1 to BACKUP_4 from the "backup" preferences. The chosen
 * slot is grafted into the stored XML under a fresh random name and saved, and the main activity
 * restarts once the confirmation dialog closes.
 */
package de.hp.schoolmarks.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import de.hp.schoolmarks.ActivityMain;

import res.IdRes;
import res.LayoutIds;
import res.StringIds;
import res.XmlIds;

import java.util.ArrayList;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.grades.XmlStore;

@SuppressWarnings("deprecation")
public class PreferenceFragment extends PreferenceFragmentCompat {
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(XmlIds.preferences);
		
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		
		// The summary is set from a string resource id.
		findPreference("pro").setSummary(StringIds.pro_text);
        findPreference("highlight").setOnPreferenceClickListener((Preference pref) -> showHighlightDialog(preferences, pref));
        findPreference("about").setOnPreferenceClickListener((Preference pref) -> showAboutDialog(pref));
        findPreference("restore_auto_backup").setOnPreferenceClickListener((Preference pref) -> showRestoreDialog(pref));
		
	}
	
    /**
     * Each click handler returns false, so the click is not reported as consumed. Any stored state
     * other than 0 or 1 checks the third radio button.
     */
    private boolean showHighlightDialog(SharedPreferences preferences, Preference preference) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(StringIds.highlight_title);
        builder.setCancelable(true);

        View dialogLayout = View.inflate(getContext(), LayoutIds.dialog_highlight, null);
        builder.setView(dialogLayout);

        ((RadioButton) dialogLayout.findViewById(preferences.getInt("highlight_state", 0) == 0 ? IdRes.highlight_state_zero :
                preferences.getInt("highlight_state", 0) == 1 ? IdRes.highlight_state_one : IdRes.highlight_state_two)).setChecked(true);

        ((EditText) dialogLayout.findViewById(IdRes.highlight_value)).setText(String.valueOf(preferences.getFloat("highlight_value", 0.0f)));

        builder.setPositiveButton(StringIds.dialog_ok, (dialogInterface, i) -> saveHighlightSettings(dialogLayout, preferences, dialogInterface, i));
        builder.setNegativeButton(StringIds.dialog_cancel, null);

        builder.show();
        return false;
    }

    /**
     * State and value are saved in separate edits, so for input like "2,5" the state is still
     * saved while the old value stays and a toast names the bad input.
     */
    private void saveHighlightSettings(View dialogLayout, SharedPreferences preferences, DialogInterface dialogInterface, int i) {
        if (((RadioButton) dialogLayout.findViewById(IdRes.highlight_state_zero)).isChecked()) {
            preferences.edit().putInt("highlight_state", 0).apply();
        } else if (((RadioButton) dialogLayout.findViewById(IdRes.highlight_state_one)).isChecked()) {
            preferences.edit().putInt("highlight_state", 1).apply();
        } else {
            preferences.edit().putInt("highlight_state", 2).apply();
        }

        String newValue = ((EditText) dialogLayout.findViewById(IdRes.highlight_value)).getText().toString();
        try {
            preferences.edit().putFloat("highlight_value", Float.valueOf(newValue)).apply();
        } catch (NumberFormatException e) {
            Toast.makeText(getContext(), newValue + " is not a valid number!", Toast.LENGTH_LONG).show();
        }
    }

    private boolean showAboutDialog(Preference preference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(StringIds.about_title);
        // The about text is HTML, and its links become clickable only by setting the movement
        // method on the message view.
        builder.setMessage(Html.fromHtml(getResources().getString(StringIds.about_message)));
        builder.setCancelable(true);
        builder.setPositiveButton(StringIds.dialog_ok, null);

        // The message view is found only after show has created the dialog's views.
        AlertDialog dialog = builder.show();
        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        messageText.setMovementMethod(LinkMovementMethod.getInstance());

        return false;
    }

    private boolean showRestoreDialog(Preference preference) {
        SharedPreferences sp = getContext().getSharedPreferences("backup", Context.MODE_PRIVATE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        // Maps dialog positions to slot numbers, since empty slots are skipped: with only slots 2
        // and 4 filled, positions 0 and 1 map to 2 and 4. With no slot filled, the dialog shows
        // only its cancel button.
        ArrayList<Integer> slots = new ArrayList<>();

        for(int i = 1; i <= 4; i++) {
            if(!TextUtils.isEmpty(sp.getString("BACKUP_" + i, ""))) {
                arrayAdapter.add(getString(StringIds.backup_entry, i));
                slots.add(i);
            }
        }

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setAdapter(arrayAdapter, (dialogInterface, i) -> onBackupSelected(dialogInterface, slots.get(i)));
        builder.show();
        return false;
    }

    private void onBackupSelected(DialogInterface dialogInterface, int backupNumber) {
        // The caller maps the dialog position to the slot listed there, as empty slots are skipped.
        restoreBackup(backupNumber);
    }

    private void restoreBackup(int backupNumber) {
        SharedPreferences sp = getContext().getSharedPreferences("backup", Context.MODE_PRIVATE);

        // The backup's root element gets a new UUID name attribute before it is deep-imported,
        // renamed to "type" and appended under the stored document's root. Existing entries are
        // untouched, so restoring one slot twice gives two copies with different names.
        Document document = XmlStore.parse(sp.getString("BACKUP_" + backupNumber, "")); //Read backup!
        Element documentElement = document.getDocumentElement();
        Document dbDom = XmlStore.load(getContext());
        String name = UUID.randomUUID().toString();
        documentElement.setAttribute("name", name);
        Node importedNode = dbDom.importNode(documentElement, true); //Import from backup
        dbDom.renameNode(importedNode, null, "type"); //Rename to type
        dbDom.getDocumentElement().appendChild(importedNode); //Add imported node
        XmlStore.save(getContext(), dbDom); //Save document

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(StringIds.backup_restored, backupNumber, name));
        builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> dismissDialog(dialogInterface, i));
        // The dismiss listener fires however the dialog closes, whether by OK, back or an outside
        // tap, so the restart always follows.
        builder.setOnDismissListener((dialog) -> restartActivity(dialog));
        builder.show();
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private void restartActivity(DialogInterface dialog) {
        Intent intent = new Intent(getContext(), ActivityMain.class);
        // Clearing the task starts a fresh main activity, which loads the document that was just
        // saved.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().finish();
        startActivity(intent);
    }
}
