/*
 * Constant aliases for the app's layout resource ids, so other packages can refer to layouts
 * without naming R directly. Each constant is a compile-time copy of the matching R.layout field.
 */
package res;

import de.hp.schoolmarks.R;

public abstract class LayoutIds {
    public static final int activity_activity_main = R.layout.activity_activity_main;
    public static final int activity_statistics = R.layout.activity_statistics;
    public static final int activity_web_login = R.layout.activity_web_login;
    public static final int dialog_highlight = R.layout.dialog_highlight;
    public static final int dialog_save_template = R.layout.dialog_save_template;
    public static final int fab_add_popup = R.layout.fab_add_popup;
    public static final int fragment_mark_list = R.layout.fragment_mark_list;
    public static final int list_item_entry = R.layout.list_item_entry;
    public static final int list_item_header = R.layout.list_item_header;
    /**
     * Unlike the other constants, these two use camel case rather than their layout file names.
     */
    public static final int statisticsOptions = R.layout.statistics_options;
    public static final int statisticsSelection = R.layout.statistics_selection;
    public static final int view_add_marks = R.layout.view_add_marks;
    public static final int view_dialog_sync = R.layout.view_dialog_sync;
    public static final int view_edit_current = R.layout.view_edit_current;
    /**
     * Used as the RemoteViews layout of the home-screen widget.
     */
    public static final int widget = R.layout.widget;
}
