package app.grades;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.w3c.dom.Document;

import model.GradeItem;
import res.StringIds;

public abstract class ShareHelper
{
	public static boolean isPackageInstalled(Context context, String packageName)
	{
		return getPackageVersion(context, packageName) != -1;
	}

	/**
	 * Returns the version code of the installed package, or -1 when it is not installed.
	 */
	public static int getPackageVersion(Context context, String packageName)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return -1;
		}
	}

	/**
	 * Shares the report of all stored data.
	 */
	public static void share(Activity activity)
	{
		Document document = XmlStore.load(activity);
		shareReport(activity, GradeCalculator.buildReport(new GradeItem(document.getDocumentElement()), 0));
	}

	public static void shareReport(Activity activity, String report)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, report);
		activity.startActivity(Intent.createChooser(intent, activity.getString(StringIds.share_report)));
	}

	/**
	 * True for right-to-left layouts, where the slide animations run mirrored.
	 */
	public static boolean isReversed(Context context)
	{
		return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
	}
}
