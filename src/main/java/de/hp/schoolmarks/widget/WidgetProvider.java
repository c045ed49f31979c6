/*
 * The widget's content comes from the stored marks document. onUpdate and updateWidgets both lead
 * into update, which loads the document, scans every mark element for the newest by creation
 * stamp, and writes its title and formatted value into one RemoteViews. The tap intent carries
 * that mark's positional path from xpathOf. When the data is unreadable or holds no marks, the
 * widget shows the no-mark text and the intent carries no path.
 */
package de.hp.schoolmarks.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.grades.GradeCalculator;
import app.grades.XmlStore;
import de.hp.schoolmarks.ActivityMain;
import model.GradeItem;
import res.IdRes;
import res.LayoutIds;
import res.StringIds;

/**
 * Home-screen widget showing the most recently entered mark with its subject. Tapping it opens the
 * main screen at that subject ("widget_xpath").
 */
public class WidgetProvider extends AppWidgetProvider
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		update(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Refreshes every placed widget from the stored data.
	 */
	public static void updateWidgets(Context context)
	{
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// getAppWidgetIds lists every placed instance of this provider, so code outside the widget
		// broadcast can refresh them all.
		update(context, manager, manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)));
	}

	private static void update(Context context, AppWidgetManager manager, int[] appWidgetIds)
	{
		RemoteViews views = new RemoteViews(context.getPackageName(), LayoutIds.widget);
		Intent intent = new Intent(context, ActivityMain.class);
		// NEW_TASK lets an activity start from a widget tap outside any activity; CLEAR_TOP brings
		// an existing main screen to the top instead of stacking another.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		GradeItem newest = null;
		Document document = XmlStore.load(context);

		if (document != null)
		{
			// getElementsByTagName searches the whole tree, so marks nested inside subjects count
			// too.
			NodeList marks = document.getElementsByTagName("mark");

			for (int i = 0; i < marks.getLength(); i++)
			{
				GradeItem mark = new GradeItem((Element) marks.item(i));

				// Strictly greater, so when creation stamps are equal the mark met first in
				// document order stays newest.
				if (newest == null || mark.compareCreated(newest) > 0)
					newest = mark;
			}
		}

		if (newest == null)
		{
			views.setTextViewText(IdRes.widget_title, context.getString(StringIds.widget_no_mark));
			views.setTextViewText(IdRes.widget_value, "");
		}
		else
		{
			GradeCalculator.loadDecimalSettings(context);
			// A mark at the top level has no subject to name.
			views.setTextViewText(IdRes.widget_title, (newest.getParent().isRoot() ? "" : newest.getParent().getTitle() + ": ") + newest.getTitle());
			views.setTextViewText(IdRes.widget_value, GradeCalculator.formatGradeString(newest.getValue()));
			intent.putExtra("widget_xpath", xpathOf(newest.getElement()));
		}

		// Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent whose extras are
		// replaced on each update, so an old widget_xpath is dropped once no mark exists. A
		// mutability flag is required from API level 31.
		views.setOnClickPendingIntent(IdRes.widget_root, PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		// Every id in the array gets the same views.
		manager.updateAppWidget(appWidgetIds, views);
	}

	/**
	 * The element's position path, e.g. "/data[1]/type[2]/mark[1]".
	 */
	private static String xpathOf(Element element)
	{
		// XPath positions start at 1 and count only same-named siblings; a mark preceded by a type
		// and one mark gets index 2.
		int index = 1;

		for (Node sibling = element.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling())
		{
			if (sibling.getNodeName().equals(element.getTagName()))
				index++;
		}

		// The root element's parent is the Document node rather than an Element, so the recursion
		// stops there with an empty prefix.
		String parentPath = element.getParentNode() instanceof Element ? xpathOf((Element) element.getParentNode()) : "";
		return parentPath + "/" + element.getTagName() + "[" + index + "]";
	}
}
