/*
 * Main screen of a marks app: it loads the XML document that holds all marks, shows one level of
 * the tree through a list fragment, and turns clicks, long clicks and menu items into dialogs that
 * edit, copy, move, rename, delete, clear, share, import, export and back up marks. Every change
 * is made on the DOM element behind a GradeItem. The whole document is then saved through
 * XmlStore, and the list adapter is updated by hand. The fields editedMark (a copy or move in
 * progress) and editing (a bulk rename) act as modes: while one is active, most clicks, menu items
 * and back presses only shake the action bar. When no document can be loaded, initialize never
 * runs, so markListFragment, rootMark and cloudSync stay null. Picker and migration results come
 * back through onActivityResult, keyed by the request codes used in this class.
 */
package de.hp.schoolmarks;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import de.hp.schoolmarks.fragments.MarkListFragment;
import de.hp.schoolmarks.widget.WidgetProvider;

import com.google.api.services.drive.model.File;
import compat.EdgeToEdgeHelper;
import dialogs.StartupHelper;
import app.entry.editor.EntryEditorFragment;
import model.GradeItem;
import res.ColorIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;
import app.ui.SlidingActionBar;
import app.ui.TemplateManager;
import app.grades.GoogleDriveConnection;
import app.grades.GradeCalculator;
import app.grades.PreferenceMigrator;
import app.grades.ShareHelper;
import app.grades.StatisticsLauncher;
import app.grades.XmlStore;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ActivityMain extends AppCompatActivity
{
	/**
	 * Shows the Cancel/Apply-style buttons during copy, move and bulk rename; its shake() is the
	 * feedback whenever an action is refused.
	 */
	private SlidingActionBar actionBar;
	private TemplateManager templateManager;

	/**
	 * Wraps the root element of the current document; it is rebuilt every time the document is
	 * replaced, so it never points into a discarded tree.
	 */
	private GradeItem rootMark;
	private MarkListFragment markListFragment;       // The container for the marks
	private GradeItem editedMark = null;             // Reference to the mark that is currently being copied or moved, null if none
	private boolean editing = false;                 // TRUE while the marks of the list are renamed in bulk

	/**
	 * Package-private so BackupDialog can serialize it; stays null when loading failed at startup.
	 */
	Document document;          // The XML document containing all marks
	private SharedPreferences preferences;
	/**
	 * Created only in initialize, so it is null whenever startup found no document.
	 */
	GoogleDriveConnection cloudSync;
	/**
	 * Same object as this; kept so lambdas and BackupDialog can reach the activity as a context.
	 */
	ActivityMain activity;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_activity_main);

		// Status bar tinting is applied only on API level 19; other versions skip the helper
		// entirely.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
		{
			EdgeToEdgeHelper edgeToEdge = new EdgeToEdgeHelper(this, (ViewGroup) findViewById(android.R.id.content));
			edgeToEdge.setTintEnabled(true);
			edgeToEdge.setTintColor(getResources().getColor(ColorIds.status_bar));
		}

		activity = this;

		actionBar = new SlidingActionBar(this);
		templateManager = new TemplateManager(this);

		// Preferences are migrated before they are read, so the default preferences fetched next
		// already hold the migrated keys.
		PreferenceMigrator.migrate(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// A null result is the only signal of a failed load; the branch below depends on it.
		document = XmlStore.load(activity);

		if (document == null)
		{
			// No document could be loaded

			StartupHelper.showStartDialog(this);
		}
		else
		{
			// The fragment is looked up only when a document exists; every other method assumes it
			// is non-null.
			markListFragment = (MarkListFragment) getSupportFragmentManager().findFragmentById(ViewIds.fragment_mark_list);

			// Decimal settings must be in place before initialize renders the first list.
			GradeCalculator.loadDecimalSettings(this);
			initialize();    // Document not null, so begin initialization and startup sequence
		}
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Displays the subject of the mark a widget was opened for.
	 * @param intent     The intent. If it doesn't contain the text "widget_xpath", nothing will happen.
	 *                   It should contain the xpath of the mark that is contained in the widget.
	 */

	private void handleIntent(Intent intent)
	{
		// When the activity is reopened from the recent-apps list, Android replays the old intent;
		// the history flag check stops the widget extra from jumping to that subject again.
		if (intent.hasExtra("widget_xpath")
				&& (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
		{
			Element mark = XmlStore.findByXPath(document, intent.getExtras().getString("widget_xpath"));

			if (mark != null)
			{
				GradeItem newMark = new GradeItem(mark);

				// Type 1 is handled as a subject; for any other type the parent is shown instead,
				// so opening a widget for a single mark displays the subject that contains it.
				if (newMark.getType() != 1)    // Not a subject
				{
					newMark = newMark.getParent();
				}

				markListFragment.setMark(newMark);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Settings are reloaded on every resume so changes made in the preferences screen take
		// effect; skipped when no document was loaded.
		if (document != null)
		{
			GradeCalculator.loadDecimalSettings(this);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Widgets are refreshed on every pause so they reflect edits made on this screen.
		WidgetProvider.updateWidgets(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (cloudSync != null)    // Not created when no document could be loaded
			cloudSync.release();
	}

	@Override
	public void onBackPressed()
	{
		// While bulk renaming, back always shakes. Otherwise, inside a subject it goes up, even
		// during a copy or move, so the user can navigate to a target. At the root it leaves the
		// activity only when no copy or move is pending; with one pending it shakes.
		if (!editing && (!markListFragment.getMark().isRoot() || editedMark == null))
		{
			if (!markListFragment.getMark().isRoot())
				markListFragment.goUp();
			else
				super.onBackPressed();
		}
		else
		{
			actionBar.shake();
		}
	}

	/**
	 * Initializes all objects, functions, mark listeners and so on and displays the root view after loading the document.
	 */
	private void initialize()
	{
		// Runs only after onCreate has confirmed that document is non-null.
		rootMark = new GradeItem(document.getDocumentElement());

		// Copy to backup, but only if more than a week has elapsed

		if (preferences.getLong("BACKUP_last", 0) < System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS)
		{
			XmlStore.backup(this, document);
			preferences.edit().putLong("BACKUP_last", System.currentTimeMillis()).apply();
		}

		// Listeners are registered before the first setMark, so clicks on the first rendered list
		// already reach this activity.
		markListFragment.setMarkClickListener(item -> onMarkSelected((GradeItem) item));
		markListFragment.setMarkLongClickListener(item -> showMarkMenu((GradeItem) item));
		markListFragment.setMenuItemListener(item -> handleMenuItem((MenuItem) item));

		// Order matters: setMark(rootMark) shows the root first, and handleIntent runs last so a
		// widget's subject can replace it.
		StartupHelper.setup(this, preferences);
		cloudSync = new GoogleDriveConnection(this);
		checkMigration();
		markListFragment.setMark(rootMark);
		handleIntent(getIntent());
	}

	private void checkMigration()
	{
		// "<new>" is the default returned when the DATA key is absent; migration is attempted only
		// when that key is absent and the other package is installed.
		if (preferences.getString("DATA", "<new>").equals("<new>")    // Old data set, not yet overwritten
				&& ShareHelper.isPackageInstalled(this, "de.hp.schoolmarks"))            // Old app exists
		{
			// Below version 33 of the other package only toasts are shown, and the early return
			// also skips the version stamp at the end, so this check repeats on the next start.
			if (ShareHelper.getPackageVersion(this, "de.hp.schoolmarks") < 33)
			{
				Toast.makeText(this, "Please update the demo version to automatically import your data.", Toast.LENGTH_LONG).show();
				Toast.makeText(this, "Please update the demo version to automatically import your data.", Toast.LENGTH_LONG).show();
				Toast.makeText(this, "Please update the demo version to automatically import your data.", Toast.LENGTH_LONG).show();
				return;
			}
			else
			{
				// The progress dialog stays up while a background thread waits; it then starts the
				// other package's activity, whose reply arrives in onActivityResult with request
				// code 6.
				final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(StringIds.migrating));

				new Thread(() -> waitForMigration(progressDialog)).start();
			}
		}
		else
		{
			// Set the default colors for data of versions before 36

			if (preferences.getInt("version", -1) < 36)
			{
				setDefaultColorRecursive(rootMark);
				XmlStore.save(activity, document);
			}
		}

		// Check if return to pro app is needed
		if (getIntent().getBooleanExtra("migrate", false)
				&& getCallingActivity().getPackageName().equals("de.hp.schoolmarks.pro"))
		{
			try
			{
				Intent intent = new Intent();
				intent.putExtra("xmlData", XmlStore.serialize(this, document));
				this.setResult(RESULT_OK, intent);
				finish();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
			}
		}

		// Stamping 604 keeps the version-36 color pass from running again on later starts.
		preferences.edit().putInt("version", 604).apply();
	}

	/**
	Handles the short click on an item.
	 @param item The mark that was clicked.
	 **/

	private void onMarkSelected(GradeItem item)
	{
		// A plain mark (type 0) opens the editor only when no copy or move is pending. A subject
		// (type 1) is entered unless it is the mark being copied or moved, which keeps a subject
		// from being dropped into itself. These refused cases shake. Items of other types are
		// ignored.
		if (editing)
			actionBar.shake();
		else if (item.getType() == 0 && editedMark == null)
			openMarkDialog(item, false);
		else if (item.getType() == 1 && !item.equals(editedMark))
			markListFragment.setMark(item);
		else if (item.getType() == 0 || item.getType() == 1)
			actionBar.shake();
	}

	/**
	Handles a long click on an item.
	@param item The mark that was long clicked.
	**/

	private void showMarkMenu(GradeItem item)
	{
		// The menu opens only outside both modes.
		if (!editing && editedMark == null)
		{
			String[] options;

			// Subjects get a fifth entry at index 4, which onMarkMenuChoice treats as saving a
			// template; the order of this array must match the which values handled there.
			if (item.getType() == 1)
				options = new String[]{getResources().getString(StringIds.rename), getResources().getString(StringIds.edit), getResources().getString(StringIds.edit_colors), getResources().getString(StringIds.reset), getResources().getString(StringIds.template)};
			else
				options = new String[]{getResources().getString(StringIds.rename), getResources().getString(StringIds.edit), getResources().getString(StringIds.edit_colors), getResources().getString(StringIds.reset)};

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(true);
			builder.setItems(options, (dialog, which) -> onMarkMenuChoice(item, dialog, which));

			Dialog alert = builder.create();
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		}
		else
		{
			actionBar.shake();
		}
	}

	/**
	Handles a selected menu item.
	@param item The item that was selected.
	@return TRUE, if the item was handled.
	**/

	private boolean handleMenuItem(MenuItem item)
	{
		// A bulk rename blocks every menu action, including going up.
		if (editing)
		{
			actionBar.shake();
			return true;
		}

		// A null item, the home button and id 0 all mean going one level up.
		if (item == null || item.getItemId() == android.R.id.home || item.getItemId() == 0)
		{
			markListFragment.goUp();
			return true;
		}

		GradeItem newMark;

		// The three add items create a child of the currently shown mark and fall through to save
		// it and open the editor with markCanBeDeleted true, so cancelling that editor removes the
		// new child again.
		if (item.getItemId() == ViewIds.fab_item_mark)
			newMark = markListFragment.getMark().addMark(getString(StringIds.new_mark));
		else if (item.getItemId() == ViewIds.fab_item_subject)
			newMark = markListFragment.getMark().addSubject(getString(StringIds.new_folder));
		else if (item.getItemId() == ViewIds.fab_item_change)
			newMark = markListFragment.getMark().addChange(getString(StringIds.new_entery));
		else
		{
			// Every branch from here on returns true without saving; only the add items reach the
			// save below.
			if (item.getItemId() == ViewIds.menu_more_ok)
			{
				showAddMarksDialog(activity, markListFragment.getMark().getElement());
				return true;
			}
			else if (item.getItemId() == ViewIds.action_about)
			{
				showSyncDialog();
				return true;
			}
			else if (item.getItemId() == ViewIds.action_preferences)
			{
				startActivity(new Intent(this, ActivityPreferences.class));
				return true;
			}
			else if (item.getItemId() == ViewIds.action_edit_current)
			{
				showEditDialog();
				return true;
			}
			else if (item.getItemId() == ViewIds.action_load_template)
			{
				templateManager.showTemplatePicker(markListFragment.getMark().getElement(), (result) -> onMarkPicked((GradeItem) result));
				return true;
			}
			else if (item.getItemId() == ViewIds.action_statistics)
			{
				StatisticsLauncher.showOptions(activity, markListFragment.getMark());
				return true;
			}
			else if (item.getItemId() == ViewIds.action_rename_marks)
			{
				startBulkRename();
				return true;
			}
			else if (item.getItemId() == ViewIds.action_clear_names)
			{
				clearAllNames();
				return true;
			}
			else if (item.getItemId() == ViewIds.action_share_report)
			{
				ShareHelper.share(this);
				return true;
			}
			else if (item.getItemId() == ViewIds.action_profile)
			{
				StartupHelper.showProfileDialog(activity);
			}

			return true;
		}

		XmlStore.save(activity, document);
		openMarkDialog(newMark, true);
		return true;    // processed click
	}

	/**
	 * Looks each current adapter item up in the map, so the list should still show the items the
	 * snapshot was taken from; an item without an entry gets the null that HashMap.get returns.
	 */
	private void applyMarkNames(HashMap<GradeItem, String> markNames)
	{
		for (int i = 0; i < markListFragment.getAdapter().getItemCount(); i++)
		{
			((GradeItem) markListFragment.getAdapter().get(i)).setCustomName(markNames.get(markListFragment.getAdapter().get(i)));
		}

		// One notification after the loop redraws all rows at once.
		markListFragment.getAdapter().notifyAllChanged();
	}

	// Called when the user has chosen a template

	private void onMarkPicked(GradeItem item)
	{
		markListFragment.getAdapter().add(item);
	}

	private void addMarkToList(GradeItem newMark)
	{
		markListFragment.getAdapter().add(newMark);
	}

	// Called be an action list dialog, when the user has chosen an option for a mark

	private void onMarkMenuChoice(GradeItem item, DialogInterface dialog, int which)
	{
		// which is the position in the options array built in showMarkMenu, so the branches follow
		// that array's order.
		if (which == 0)
		{
			// Edit mark

			openMarkDialog(item, false);
		}
		else
		{
			if (which == 1)
			{
				// Copy mark

				beginEditing(item, false);
			}
			else
			{
				if (which == 2)
				{
					// Move mark

					beginEditing(item, true);
				}
				else
				{
					if (which == 3)
					{
						// Delete mark

						showDeleteMarkDialog(activity, item);
					}
					else
					{
						if (which == 4)    // Save as template (only for subjects)
						{
							templateManager.showSaveDialog(item.getElement());
						}
					}
				}
			}
		}
	}

	/**
	 * Starts copying or moving the mark into the subject the user chooses.
	 *
	 * @param item          The GradeItem that is copied or moved.
	 * @param move          Whether to move the mark instead of copying it.
	 */

	private void beginEditing(GradeItem item, boolean move)
	{
		// From here on editedMark is non-null, which switches onMarkSelected, showMarkMenu and
		// onBackPressed into their restricted behavior until cancelEdit or saveEdit clears it.
		editedMark = item;
		markListFragment.setPendingMark(editedMark);

		markListFragment.setSelectionMode(false, getResources().getString(StringIds.tap_change));

		actionBar.setFirstButton(StringIds.cancel, (view) -> cancelEdit(view));
		// The lambda captures move, so the same Apply button either moves or copies.
		actionBar.setSecondButton(StringIds.apply, (view) -> saveEdit(move, view));
		actionBar.show();
	}

	/**
	 * Aborts the editing process.
	 */

	private void cancelEdit(View view)
	{
		// find returns the adapter's own instance equal to editedMark; it is deselected and
		// redrawn before editedMark is cleared, because afterwards it can no longer be found.
		markListFragment.setSelectionMode(true, "");
		((GradeItem) markListFragment.getAdapter().find(editedMark)).setSelected(false);
		markListFragment.getAdapter().updateItem(editedMark);
		actionBar.hide();
		editedMark = null;
		markListFragment.setPendingMark(null);
	}

	/**
	 * Runs through the fragment's change listener, after show() has been called, so the fragment
	 * is set up once it is ready.
	 */
	private static void configureEntryDialog(EntryEditorFragment fragment, GradeItem item, boolean markCanDelete)
	{
		fragment.bindEntry(item);
		fragment.setDirty(markCanDelete);
		fragment.focusInput();
	}

	/**
	 * The form values are written into the item before saving. A newly created mark is added to
	 * the list 175 ms later on the main thread; an existing one is only redrawn.
	 */
	private void onMarkDialogPositive(EntryEditorFragment fragment, GradeItem item, boolean markCanBeDeleted)
	{
		fragment.writeEntry(item);

		XmlStore.save(activity, document);
		Toast.makeText(this, StringIds.saved, Toast.LENGTH_SHORT).show();

		if (markCanBeDeleted)
			new Handler().postDelayed(() -> addMarkToList(item), 175);
		else
			markListFragment.getAdapter().updateItem(item);

		fragment.dismiss();
	}

	/**
	 * For a new mark (markCanBeDeleted true) the element was already appended to the shown subject
	 * by handleMenuItem, so cancelling detaches it from that subject and saves, and no empty mark
	 * remains.
	 */
	private void onMarkDialogNegative(boolean markCanBeDeleted, GradeItem item, EntryEditorFragment fragment)
	{
		Toast.makeText(this, StringIds.cancelled, Toast.LENGTH_SHORT).show();

		if (markCanBeDeleted)
		{
			markListFragment.getMark().getElement().removeChild(item.getElement());
			XmlStore.save(activity, document);
		}

		fragment.dismiss();
	}

	private void openMarkDialog(final GradeItem item, final boolean markCanBeDeleted)
	{
		final EntryEditorFragment fragment = new EntryEditorFragment();

		// The change and confirm listeners capture the same fragment and item; the flag decides
		// between the add and update paths in the handlers.
		fragment.setChangeListener(() -> configureEntryDialog(fragment, item, markCanBeDeleted));
		fragment.show(getSupportFragmentManager(), fragment.getTag());

		fragment.setConfirmListener(() -> onMarkDialogPositive(fragment, item, markCanBeDeleted));
		fragment.setCancelListener(() -> onMarkDialogNegative(markCanBeDeleted, item, fragment));
	}

	/**
	 * Called when the confirm button is clicked: Copies or moves the mark into the current subject.
	 *
	 * @param move Whether the mark is moved instead of copied
	 * @param view
	 */

	private void saveEdit(boolean move, View view)
	{
		// A deep clone of the edited element is appended to the subject now shown, which is where
		// the user navigated after pressing copy or move. The clone gets a fresh "created"
		// timestamp, so it does not share that attribute with the original.
		try
		{
			Node editedMarkNode = editedMark.getElement();

			Element newMark = (Element) editedMarkNode.cloneNode(true);
			newMark.setAttribute("created", System.currentTimeMillis() + "");

			markListFragment.getMark().getElement().appendChild(newMark);

			// In a move, the clone is already in place before the original is removed from the
			// adapter and detached from its old parent, so moving within the same subject ends
			// with a single entry.
			if (move)    // Move: remove the original mark
			{
				markListFragment.getAdapter().remove(editedMark);
				editedMarkNode.getParentNode().removeChild(editedMarkNode);
			}
			else    // Copy: keep the original mark
			{
				((GradeItem) markListFragment.getAdapter().find(editedMark)).setSelected(false);
				markListFragment.getAdapter().updateItem((GradeItem) markListFragment.getAdapter().find(editedMark));
			}

			// The pending state is cleared before saving, so the restricted modes end even though
			// the list update follows.
			editedMark = null;
			markListFragment.setPendingMark(null);

			XmlStore.save(activity, document);

			markListFragment.getAdapter().add(new GradeItem(newMark));
		}
		catch (DOMException ignored)
		{
			Toast.makeText(activity, "Permanent error: Your Android version contains a bug that prevents this operation.", Toast.LENGTH_LONG).show();
			Toast.makeText(activity, "Permanent error: Your Android version contains a bug that prevents this operation.", Toast.LENGTH_LONG).show();

			editedMark = null;
			markListFragment.setPendingMark(null);
		}

		// Runs on both the success and the error path and restores normal selection.
		markListFragment.setSelectionMode(true, "");
		actionBar.hide();
	}

	/**
	 * Starts bulk rename action. All marks of the list can be renamed at once and the old names restored by one click
	 */

	private void startBulkRename()
	{
		// The old names are captured before any edit is possible, so cancelling can restore every
		// one of them.
		actionBar.show();
		markListFragment.getAdapter().setNameEditMode(true);
		editing = true;
		markListFragment.setSelectionMode(false, getResources().getString(StringIds.bulk_rename_notice));

		final HashMap<GradeItem, String> oldMarkNames = snapshotMarkNames();

		actionBar.setFirstButton(StringIds.cancel, (view) -> restoreNamesAndStop(oldMarkNames, view));
		actionBar.setSecondButton(StringIds.done, (view) -> finishNameEdit(view));
	}

	/**
	 * Maps each item in the adapter to its current custom name; the result serves as the undo data
	 * for bulk rename and for clearing names.
	 */
	private HashMap<GradeItem, String> snapshotMarkNames()
	{
		final HashMap<GradeItem, String> oldMarkNames = new HashMap<>();

		for (int i = 0; i < markListFragment.getAdapter().getItemCount(); i++)
		{
			oldMarkNames.put((GradeItem) markListFragment.getAdapter().get(i), ((GradeItem) markListFragment.getAdapter().get(i)).getCustomName());
		}
		return oldMarkNames;
	}

	/**
	 * The adapter has already written the new names into the items during edit mode; this only
	 * persists them and leaves the mode.
	 */
	private void finishNameEdit(View view)
	{
		XmlStore.save(activity, document);
		markListFragment.setSelectionMode(true, "");
		actionBar.hide();
		editing = false;
		markListFragment.getAdapter().setNameEditMode(false);
	}

	/**
	 * Restores the names from the snapshot and leaves edit mode without saving the document.
	 */
	private void restoreNamesAndStop(HashMap<GradeItem, String> oldNames, View view)
	{
		markListFragment.setSelectionMode(true, "");
		applyMarkNames(oldNames);
		markListFragment.getAdapter().setNameEditMode(false);
		actionBar.hide();
		editing = false;
	}

	//////// IMPORT BACKUP ON REQUEST /////////

	private void pickFromRemote()
	{
		// Starts an asynchronous chain: list the remote folder, choose a file, read it, confirm,
		// then importText.
		cloudSync.connectAndFetchFolder((result) -> showImportChooser((List) result));
	}

	private void showImportChooser(List files)
	{
		// Names follow the list's order, so the clicked position p indexes straight back into
		// files.
		String[] items = new String[files.size()];

		for (int i = 0; i < files.size(); i++)
		{
			items[i] = ((File) files.get(i)).getName();
		}

		new AlertDialog.Builder(activity)
				.setItems(items, (d, p) -> onImportSourceChosen(files, d, p))
				.setTitle(StringIds.source_choose)
				.show();
	}

	private void onImportSourceChosen(List files, DialogInterface dialog, int which)
	{
		cloudSync.readFile((File) files.get(which), (result) -> confirmImport((String) result));
	}

	private void confirmImport(String content)
	{
		new AlertDialog.Builder(activity)
				.setPositiveButton(StringIds.ok, (d, p) -> importText(content, d, p))
				.setNegativeButton(android.R.string.cancel, null)
				.setMessage(StringIds.confirm_import)
				.show();
	}

	private void importText(String xml, DialogInterface dialog, int which)
	{
		// The local variable shadows the field, which is replaced only when parsing succeeds.
		Document document = XmlStore.parse(activity, xml);

		if (document != null)
		{
			// Only a successful parse reaches this point; rootMark is rebuilt from the new root
			// and the list jumps back to it.
			this.document = document;
			XmlStore.save(activity, document);
			markListFragment.setMark(rootMark = new GradeItem(this.document.getDocumentElement()));
		}
	}

	//////// DELETE BACKUP ON REQUEST /////////

	private void chooseBackupToDelete()
	{
		// Same chain as the import, but it ends in a delete.
		cloudSync.connectAndFetchFolder((result) -> showDeleteChooser((List) result));
	}

	private void showDeleteChooser(List files)
	{
		String[] items = new String[files.size()];

		for (int i = 0; i < files.size(); i++)
		{
			items[i] = ((File) files.get(i)).getName();
		}

		new AlertDialog.Builder(activity)
				.setItems(items, (d, p) -> confirmDeleteBackup(files, d, p))
				.setTitle(StringIds.source_choose)
				.show();
	}

	private void confirmDeleteBackup(List files, DialogInterface dialog, int which)
	{
		new AlertDialog.Builder(activity)
				.setPositiveButton(StringIds.ok, (d, p) -> deleteBackup(files, which, d, p))
				.setNegativeButton(android.R.string.cancel, null)
				.setMessage(activity.getResources().getString(StringIds.delete_confirm).replace("%n", ((File) files.get(which)).getName()))
				.show();
	}

	private void deleteBackup(List files, int sourceIndex, DialogInterface dialog, int which)
	{
		cloudSync.deleteFile((File) files.get(sourceIndex), (result) -> onDeleted((String) result));
	}

	private void onDeleted(String result)
	{
		// After each deletion the folder is listed again on a new thread, so the user can delete
		// another backup straight away.
		new Thread(this::chooseBackupToDelete).start();
	}

	//////// SYNC DIALOG BUTTONS /////////

	private void onLoadClicked(AlertDialog dialog, View v)
	{
		// Each sync button starts its action first and then dismisses the dialog that hosts it.
		pickFromRemote();
		dialog.dismiss();
	}

	private void onDeleteClicked(AlertDialog dialog, View v)
	{
		chooseBackupToDelete();
		dialog.dismiss();
	}

	private void onBackupClicked(AlertDialog dialog, View v)
	{
		backupData();
		dialog.dismiss();
	}

	private void onImportClicked(AlertDialog dialog, View v)
	{
		openDocumentPicker();
		dialog.dismiss();
	}

	private void onShareClicked(AlertDialog dialog, View v)
	{
		showShareDialog();
		dialog.dismiss();
	}

	private void onExportClicked(AlertDialog dialog, View v)
	{
		exportDocument(document);
		dialog.dismiss();
	}

	//////// ADD MARKS DIALOG /////////

	private void showAddMarksDialog(final ActivityMain activityMain, final Element parent)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(activityMain.getResources().getString(StringIds.add_many));
		builder.setCancelable(true);

		final View content = View.inflate(activityMain, LayoutIds.view_add_marks, null);
		builder.setView(content);

		builder.setNegativeButton(StringIds.cancel, null);

		// The dialog's content view is passed along, so the click handler can read the count and
		// the name pattern from it.
		builder.setPositiveButton(activityMain.getResources().getString(StringIds.done), (dialog, which) -> addMarksFromDialog(content, parent, activityMain, dialog, which));

		builder.show();

	}

	/**
	 * Creates the entered number of empty marks; a "%" in the name is replaced by the running number.
	 */
	private void addMarksFromDialog(View content, Element parent, ActivityMain activityMain, DialogInterface dialog, int which)
	{
		// An empty or non-numeric count stays 0: the loop then adds nothing, but the document is
		// still saved.
		int count = 0;

		try
		{
			count = Integer.parseInt(((TextView) content.findViewById(ViewIds.add_marks_count)).getText().toString());
		}
		catch (NumberFormatException ignored)
		{
		}

		// With 10 or more marks, numbers are padded to two digits: a count of 12 with the name
		// "Test %" yields "Test 01" to "Test 12", while a count of 5 yields "Test 1" to "Test 5".
		NumberFormat numberFormat = count >= 10 ? new DecimalFormat("00") : new DecimalFormat("0");

		for (int i = 1; i <= count; i++)
		{
			Element mark = parent.getOwnerDocument().createElement("mark");
			mark.setAttribute("name", ((TextView) content.findViewById(ViewIds.add_marks_name)).getText().toString().replace("%", numberFormat.format(i)));
			mark.setAttribute("weight", "1");
			mark.setAttribute("value", "");
			mark.setAttribute("color", String.valueOf(-13142554));
			// Appending "x" and the loop index keeps the created values distinct within one batch,
			// even when all marks are made in the same millisecond.
			mark.setAttribute("created", System.currentTimeMillis() + "x" + i);
			parent.appendChild(mark);

			markListFragment.getAdapter().add(new GradeItem(mark));
		}

		// The adapter is updated for each mark, but the document is written only once, after the
		// loop.
		XmlStore.save(activityMain, parent.getOwnerDocument());
	}

	//////// EDIT CURRENT SUBJECT DIALOG /////////

	/**
	 * Displays the "Edit current Subject" dialog.
	 *
	 */
	private void showEditDialog()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(StringIds.empty);

		final View content = View.inflate(this, LayoutIds.view_edit_current, null);
		builder.setView(content);

		// At the root there is no subject to clear, so the subject option gets a blank name and is
		// disabled, leaving only the "all" option.
		if (!markListFragment.getMark().isRoot())
			((RadioButton) content.findViewById(ViewIds.edit_current_view_rb_subject)).setText(getResources().getString(StringIds.edit_current_view_delete_subject).replace("%s", markListFragment.getMark().getName()));
		else
		{
			((RadioButton) content.findViewById(ViewIds.edit_current_view_rb_subject)).setText(getResources().getString(StringIds.edit_current_view_delete_subject).replace("%s", " "));
			content.findViewById(ViewIds.edit_current_view_rb_subject).setEnabled(false);
		}

		builder.setPositiveButton(StringIds.ok, (dialog, which) -> onClearChoice(content, dialog, which));
		builder.setNegativeButton(StringIds.cancel, null);

		builder.show();
	}

	private void onClearChoice(View content, DialogInterface dialog, int which)
	{
		Element sourceData;

		// The subject option clears the shown subject, the "all" option clears the whole document,
		// and with neither chosen a toast appears and the dialog opens again.
		if (((RadioButton) content.findViewById(ViewIds.edit_current_view_rb_subject)).isChecked())
			sourceData = markListFragment.getMark().getElement();
		else if (((RadioButton) content.findViewById(ViewIds.edit_current_view_rb_all)).isChecked())
			sourceData = document.getDocumentElement();
		else
		{
			Toast.makeText(this, StringIds.choose_something, Toast.LENGTH_LONG).show();
			showEditDialog();
			return;
		}

		showClearConfirm(sourceData, this);
	}

	private void showClearConfirm(final Element sourceData, final ActivityMain activityMain)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(StringIds.are_you_sure);
		builder.setCancelable(true);
		builder.setPositiveButton(activityMain.getResources().getString(StringIds.ok), (dialog, which) -> startClearThread(activityMain, sourceData, dialog, which));
		builder.setNegativeButton(activityMain.getResources().getString(StringIds.cancel), null);

		builder.show();
	}

	/**
	 * The progress dialog is shown on the UI thread; the clearing and saving then run on a
	 * separate thread.
	 */
	private void startClearThread(ActivityMain activityMain, Element sourceData, DialogInterface dialog, int which)
	{
		ProgressDialog progressDialog = ProgressDialog.show(activityMain, "", activityMain.getResources().getString(StringIds.progress_message));

		new Thread(() -> clearAndDismiss(sourceData, activityMain, progressDialog)).start();
	}

	/**
	 * Runs off the main thread, which is why the list is refreshed through refreshOnUiThread
	 * instead of directly.
	 */
	private void clearAndDismiss(Element sourceData, ActivityMain activityMain, ProgressDialog progressDialog)
	{
		GradeCalculator.clearValues(sourceData);
		XmlStore.save(activityMain, sourceData.getOwnerDocument());
		progressDialog.dismiss();
		markListFragment.refreshOnUiThread();
	}

	//// Migration ////

	private void waitForMigration(final ProgressDialog progressDialog)
	{
		// Waits three seconds off the main thread, then switches back to the UI thread to start
		// the other activity.
		try
		{
			Thread.sleep(3000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		runOnUiThread(() -> restartForMigration(progressDialog));
	}

	private void restartForMigration(ProgressDialog progressDialog)
	{
		progressDialog.dismiss();

		final Intent intent = new Intent(Intent.ACTION_MAIN);
		// Explicit component of the other package's main activity; the "migrate" extra makes that
		// activity return its data, which arrives here as request code 6.
		intent.setComponent(ComponentName.unflattenFromString("de.hp.schoolmarks/de.hp.schoolmarks.ActivityMain"));
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.putExtra("migrate", true);
		startActivityForResult(intent, 6);
	}

	////////// DELETE CURRENT ///////////

	private void deleteMark(GradeItem markToDelete, ActivityMain activityMain, DialogInterface dialog, int which)
	{
		// The item leaves the adapter first; then its element is detached from its DOM parent, and
		// the owning document is saved.
		markListFragment.getAdapter().remove(markToDelete);

		Node markNode = markToDelete.getElement();
		Document markDoc = markNode.getOwnerDocument();
		markNode.getParentNode().removeChild(markNode);
		XmlStore.save(activityMain, markDoc);
	}

	///////////// DEFAULT COLORS /////////////

	/**
	 * Sets the color to its default setting, unless it appears to be set correctly.
	 */

	private void setDefaultColor(GradeItem markItem)
	{
		// Only an unset color (0) or one already equal to the default is written; any other color
		// the user chose is kept.
		if (markItem.getColor() == 0 || markItem.getColor() == -13142554)
			markItem.setColor(-13142554);    // Default color
	}

	/**
	 * The walk starts with the given item itself, descends into type 1 children, and colors type 0
	 * children directly; other types are skipped.
	 */
	private void setDefaultColorRecursive(GradeItem markItem)
	{
		setDefaultColor(markItem);

		for (GradeItem item : markItem.getChildren())
		{
			if (item.getType() == 1)
				setDefaultColorRecursive(item);
			else if (item.getType() == 0)
				setDefaultColor(item);
		}
	}

	///////////// EXTRAS /////////////

	/**
	 * Asks for a name and uploads a backup of the document.
	 */

	private void backupData()
	{
		// Uploads are allowed only after the "acceptedGDPR" flag is set; acceptGdpr sets it and
		// calls this method again, which then takes the else branch.
		if (!preferences.getBoolean("acceptedGDPR", false))    // Backup only permitted after user pressed "OK"
		{
			showGdprDialog();
		}
		else
		{
			Calendar cal = Calendar.getInstance();
			Date date = cal.getTime();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd", Locale.getDefault());

			// The activity is both main and context; the suggested name is "Backup (" plus today's
			// date in the device locale plus ")".
			new BackupDialog(this, activity, getResources().getString(StringIds.backup_headline), null, "Backup (" + dateFormat.format(date) + ")", InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}
	}

	private void showGdprDialog()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setCancelable(true);
		builder.setTitle(StringIds.backup_headline);
		builder.setMessage(StringIds.backup_description);
		builder.setPositiveButton(android.R.string.ok, (dialog, which) -> acceptGdpr(dialog, which));
		builder.setNegativeButton(android.R.string.cancel, null);

		builder.show();
	}

	private void acceptGdpr(DialogInterface dialog, int which)
	{
		preferences.edit().putBoolean("acceptedGDPR", true).apply();
		backupData();
	}

	///////////// ACTION MENU BUTTONS /////////////

	/**
	 * Clears all custom names
	 */

	private void clearAllNames()
	{
		// The snapshot is taken before the names are blanked, so the Undo action on the snackbar
		// can restore them.
		HashMap<GradeItem, String> oldMarkNames = snapshotMarkNames();

		for (int i = 0; i < markListFragment.getAdapter().getItemCount(); i++)
		{
			((GradeItem) markListFragment.getAdapter().get(i)).setCustomName("");
		}

		XmlStore.save(activity, document);
		markListFragment.getAdapter().notifyAllChanged();

		Snackbar snackbar = Snackbar.make(findViewById(ViewIds.main_content), StringIds.mark_names_cleared, Snackbar.LENGTH_LONG);

		snackbar.setAction(StringIds.undo, (view) -> restoreMarkNames(oldMarkNames, view));
		snackbar.show();
	}

	/**
	 * Unlike the bulk-rename cancel, this undo also saves, because the cleared names were already
	 * written to the document.
	 */
	private void restoreMarkNames(HashMap<GradeItem, String> oldMarkNames, View view)
	{
		applyMarkNames(oldMarkNames);

		XmlStore.save(activity, document);
	}

	private void showDeleteMarkDialog(ActivityMain activityMain, GradeItem markToDelete)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(StringIds.reset);
		// "%n" in the confirmation text is replaced by the name of the mark being deleted.
		builder.setMessage(activityMain.getResources().getString(StringIds.delete_confirm).replace("%n", markToDelete.getName()));
		builder.setCancelable(true);

		builder.setPositiveButton(activityMain.getResources().getString(StringIds.ok), (dialog, which) -> deleteMark(markToDelete, activityMain, dialog, which));
		builder.setNegativeButton(activityMain.getResources().getString(StringIds.cancel), null);

		builder.show();
	}

	////// SHARE REPORT ///////

	private void showShareDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setCancelable(true);
		builder.setTitle(StringIds.share_report);

		// Reuses the layout of the edit-current dialog, including disabling the subject option at
		// the root.
		final View content = View.inflate(this, LayoutIds.view_edit_current, null);
		builder.setView(content);

		if (!markListFragment.getMark().isRoot())
			((RadioButton) content.findViewById(ViewIds.edit_current_view_rb_subject)).setText(getResources().getString(StringIds.edit_current_view_delete_subject).replace("%s", markListFragment.getMark().getName()));
		else
		{
			((RadioButton) content.findViewById(ViewIds.edit_current_view_rb_subject)).setText(getResources().getString(StringIds.edit_current_view_delete_subject).replace("%s", " "));
			content.findViewById(ViewIds.edit_current_view_rb_subject).setEnabled(false);
		}

		builder.setPositiveButton(StringIds.ok, (dialog, which) -> shareSelected(content, dialog, which));
		builder.setNegativeButton(StringIds.cancel, null);

		builder.show();
	}

	private void shareSelected(View content, DialogInterface dialog, int which)
	{
		GradeItem sourceMark;

		// Unlike onClearChoice, having no option checked here falls back to the whole tree
		// (rootMark).
		if (((RadioButton) content.findViewById(ViewIds.edit_current_view_rb_subject)).isChecked())
			sourceMark = markListFragment.getMark();
		else
			sourceMark = rootMark;

		ShareHelper.shareReport(activity, GradeCalculator.buildReport(sourceMark, 0));
	}

	/**
	 * Shows a dialog that allows users to export, import or restore
	 *
	 */
	private void showSyncDialog()
	{
		AlertDialog syncDialog;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(StringIds.sync_dialog_title);

		View content = View.inflate(this, LayoutIds.view_dialog_sync, null);
		builder.setView(content);

		builder.setNegativeButton(StringIds.cancel, null);
		// The listeners are attached after show(), so each lambda captures the dialog it must
		// dismiss.
		syncDialog = builder.show();

		content.findViewById(ViewIds.button_export).setOnClickListener((v) -> onExportClicked(syncDialog, v));
		content.findViewById(ViewIds.button_share).setOnClickListener((v) -> onShareClicked(syncDialog, v));
		content.findViewById(ViewIds.button_import).setOnClickListener((v) -> onImportClicked(syncDialog, v));
		content.findViewById(ViewIds.button_backup).setOnClickListener((v) -> onBackupClicked(syncDialog, v));
		content.findViewById(ViewIds.button_restore).setOnClickListener((v) -> onLoadClicked(syncDialog, v));
		content.findViewById(ViewIds.button_revert).setOnClickListener((v) -> onDeleteClicked(syncDialog, v));
	}

	/**
	 * Opens the system file picker to import an XML document
	 *
	 */
	private void openDocumentPicker()
	{
		// Request code 4 ties the picker's result to the import branch of onActivityResult.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("text/xml");

		startActivityForResult(intent, 4);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The cloud connection sees every result, before the result code is checked, so it also
		// receives cancelled results for its own requests.
		cloudSync.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RESULT_OK)
			return;

		// Code 6 is the reply from the migration activity; the returned XML replaces the document,
		// is saved, and the list is reset to the new root.
		if (requestCode == 6)
		{
			if (data.hasExtra("xmlData"))
			{
				document = XmlStore.parse(this, data.getStringExtra("xmlData"));
				XmlStore.save(this, document);
				markListFragment.setMark(rootMark = new GradeItem(document.getDocumentElement()));
				markListFragment.refreshOnUiThread();
			}
		}
		else if (requestCode == 3)    // Export document
		{
			// The chosen file is opened in write mode, and the activity's current document field
			// is written to it as UTF-8.
			try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(data.getData(), "w");
				FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor()))
			{
				fos.write(XmlStore.toXmlString(document).getBytes(StandardCharsets.UTF_8));
				fos.close();
				pfd.close();

				Toast.makeText(this, StringIds.file_saved, Toast.LENGTH_LONG).show();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
		}
		else if (requestCode == 4)    // Import document
		{
			// confirm user decision
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// The confirmation dialog is shown first; the document is read only when the user
			// presses OK.
			builder.setMessage(StringIds.confirm_import);
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setPositiveButton(android.R.string.ok, (dialog, which) -> readImportedXml(data, dialog, which));

			builder.show();

			// Check validity
			if (!XmlStore.isXmlFile(this, data.getData()))
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);

				dialog.setMessage(StringIds.no_xml_file);
				dialog.setPositiveButton(android.R.string.ok, null);
				dialog.show();
			}
		}
	}

	/**
	 * Loads the document after the user pressed "OK".
	 *
	 */
	private void readImportedXml(Intent data, DialogInterface dialog, int which)
	{
		// Lines are joined without line breaks, and the reader uses the platform's default
		// charset.
		try (InputStream inputStream = getContentResolver().openInputStream(data.getData()))
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder xml = new StringBuilder();
			String temp;

			while ((temp = reader.readLine()) != null)
				xml.append(temp);

			String xmlString = xml.toString();
			inputStream.close();

			Document loadedDocument = XmlStore.parse(this, xmlString);

			// A failed parse leaves the current document and rootMark unchanged.
			if (loadedDocument != null)    // Load document
			{
				document = loadedDocument;
				XmlStore.save(this, document);
				markListFragment.setMark(rootMark = new GradeItem(document.getDocumentElement()));
			}
		}
		catch (Exception e)
		{
			Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}

		// Runs after both success and failure, refreshing the list 800 ms later.
		new Handler().postDelayed(markListFragment::refreshOnUiThread, 800);
	}

	/**
	 * Exports the document to the SAF
	 */
	public void exportDocument(Document document)
	{
		// Request code 3 sends the result to the export branch of onActivityResult, which writes
		// the activity's document field rather than this parameter.
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("text/xml");
		intent.putExtra(Intent.EXTRA_TITLE, "SchoolMarks");

		startActivityForResult(intent, 3);
	}
}
