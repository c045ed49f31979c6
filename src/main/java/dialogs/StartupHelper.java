package dialogs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import org.w3c.dom.Document;

import app.grades.GradeCalculator;
import app.grades.XmlStore;
import model.GradeItem;
import res.StringIds;

/**
 * Dialogs of the main screen that are not about a single entry.
 */
public abstract class StartupHelper
{
	/**
	 * The stored data cannot be read: start anew with empty data, or close the app.
	 */
	public static void showStartDialog(final Activity activity)
	{
		new AlertDialog.Builder(activity)
				.setTitle(StringIds.start_error_title)
				.setMessage(StringIds.start_error_message)
				.setCancelable(false)
				.setPositiveButton(StringIds.start_new, (dialog, which) -> startAnew(activity))
				.setNegativeButton(StringIds.close, (dialog, which) -> activity.finish())
				.show();
	}

	private static void startAnew(Activity activity)
	{
		PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("DATA").commit();
		activity.recreate();
	}

	/**
	 * Shows the first-start notice once.
	 */
	public static void setup(Activity activity, SharedPreferences preferences)
	{
		if (!preferences.getBoolean("first_start_shown", false))
		{
			preferences.edit().putBoolean("first_start_shown", true).apply();

			new AlertDialog.Builder(activity)
					.setTitle(StringIds.first_start_title)
					.setMessage(StringIds.first_start_message)
					.setPositiveButton(StringIds.ok, null)
					.show();
		}
	}

	/**
	 * An overview of the stored data: number of subjects and marks and the overall average.
	 */
	public static void showProfileDialog(Activity activity)
	{
		Document document = XmlStore.load(activity);

		new AlertDialog.Builder(activity)
				.setTitle(StringIds.profile_title)
				.setMessage(activity.getString(StringIds.profile_summary, document.getElementsByTagName("type").getLength(),
						document.getElementsByTagName("mark").getLength(),
						GradeCalculator.formatGrade(GradeCalculator.computeAverage(new GradeItem(document.getDocumentElement())))))
				.setPositiveButton(StringIds.ok, null)
				.show();
	}
}
