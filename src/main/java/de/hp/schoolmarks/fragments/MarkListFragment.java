/*
 * Shows the children of one GradeItem, currentMark, in a RecyclerView under a toolbar. setMark
 * moves down and goUp moves to the parent, each with a slide animation whose direction
 * ShareHelper.isReversed flips. Row clicks, long clicks and toolbar actions are forwarded to
 * listeners the host sets. The title comes from the current mark, an optional average (the
 * "show_average" preference) and a selection-mode override. onCreateView must run before any
 * method that touches viewHolder, and currentMark must be set before refreshUi or updateTitle run.
 */
package de.hp.schoolmarks.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.grades.GradeCalculator;
import app.grades.ShareHelper;

import app.sorted.SortedListAdapter;

import app.ui.EntryAdapter;
import app.ui.SlideAnimations;

import res.AttrIds;
import res.IdRes;
import res.LayoutIds;
import res.MenuIds;
import res.StringIds;

import model.GradeItem;

public class MarkListFragment extends Fragment {

    private SharedPreferences preferences;
    private EntryAdapter adapter;
    /**
     * Stays null until the first setMark; onResume checks it for that reason.
     */
    private GradeItem currentMark = null;
    private SortedListAdapter.ItemListener markClickListener;
    private SortedListAdapter.ItemListener markLongClickListener;
	private Toolbar.OnMenuItemClickListener menuItemListener;
	private ViewHolder viewHolder;
    /**
     * An empty string means no override, and updateTitle then shows the computed title.
     */
    private String titleOverride = "";
    /**
     * A mark to highlight once it appears in the list; refreshUi highlights it again after every
     * reload.
     */
    private GradeItem pendingMark = null;

    /**
     * Called by the adapter with a row's new position, so a mark at index 3 gets the number "3".
     */
    private static void setMarkNumber(GradeItem mark, int index) {
        mark.setNumber(String.valueOf(index));
    }

    private void hideMenuItem() {
        viewHolder.toolbar.getMenu().findItem(IdRes.hidden_action).setVisible(false);
    }

    private void notifySelected(GradeItem mark) {
        if (markClickListener != null) {
            markClickListener.onItem(mark);
        }
    }

    private void notifyLongClicked(GradeItem mark) {
        if (markLongClickListener != null) {
            markLongClickListener.onItem(mark);
        }
    }
    
    /**
     * The navigation click reaches the menu listener with a null item, so that listener must treat
     * null as the navigation button.
     */
    private void onNavigationClick(View view) {
    	if (menuItemListener != null) {
    		menuItemListener.onMenuItemClick(null);
    	}
    }

    /**
     * The root mark shows no navigation icon; any deeper mark resolves the theme's navigation_icon
     * attribute to a drawable resource id.
     */
    private void refreshUi() {

        if (this.currentMark.isRoot()) {
            viewHolder.toolbar.setNavigationIcon(null);
        } else {
            TypedValue typedValue = new TypedValue();
            getActivity().getTheme().resolveAttribute(AttrIds.navigation_icon, typedValue, true);
            viewHolder.toolbar.setNavigationIcon(typedValue.resourceId);
        }

        updateTitle();

        /* show marks */
        viewHolder.list.setItemAnimator(null);
        // The animator is removed first so replacing the whole list does not animate row by row;
        // posting the reapply restores animations for later single-row changes.
        adapter.replaceAll(currentMark.getChildren());
         
        /* schedule animator to be reapplied afterwards */
        viewHolder.list.post(() -> applyDefaultItemAnimator());
        
        // The adapter's own instance of the pending mark is looked up and highlighted, rather than
        // the object passed to setPendingMark.
        if(pendingMark != null) {
        	((GradeItem) adapter.find(pendingMark)).setHighlighted(true);
        }
        
    }
    
    private void updateEmptyMessage() {
        // The title view doubles as the empty-list message, and INVISIBLE keeps its space in the
        // layout when rows exist.
        viewHolder.title.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
    }

    private void applyDefaultItemAnimator() {
        /* create default animator */
        viewHolder.list.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
    }
    
    private void resetTitleOverride() {
    	this.titleOverride = "";
    }
    
    private void setTitleOverride(String newTitle) {
    	this.titleOverride = newTitle;
    }

    /**
     * Lets setMark and goUp be called from any thread, since the list and toolbar are changed only
     * on the UI thread.
     */
    public void refreshOnUiThread() {

        getActivity().runOnUiThread(() -> refreshUi());
    }

    public void setMarkClickListener(SortedListAdapter.ItemListener listener) {
        this.markClickListener = listener;
    }

    public void setMarkLongClickListener(SortedListAdapter.ItemListener listener) {
        this.markLongClickListener = listener;
    }

    public void setMenuItemListener(Toolbar.OnMenuItemClickListener listener) {
        this.menuItemListener = listener;
        // viewHolder must already exist, so this works only after onCreateView.
        viewHolder.toolbar.setOnMenuItemClickListener(this.menuItemListener);
    }
    
    /**
     * Shows or hides both selection actions together.
     */
    public void setSelectionMode(boolean active, String notice) {
    	viewHolder.toolbar.getMenu().findItem(IdRes.selection_action_primary).setVisible(active);
    	viewHolder.toolbar.getMenu().findItem(IdRes.selection_action_secondary).setVisible(active);
    	
    	// Leaving selection mode with a non-empty notice pins that title. Entering selection
    	// mode, or an empty notice, clears the override so the computed title shows.
    	if(!active && !notice.equals("")) {
    		this.setTitleOverride(notice);
    	} else {
    		this.resetTitleOverride();
    	}
    	
    	updateTitle();
    }

    public void setMark(GradeItem newMark) {
        // The first mark is shown without an animation; later ones slide, and the last argument
        // tells the animation whether the new level is empty.
        if (this.currentMark != null) {

            if (ShareHelper.isReversed(getActivity())) {
                SlideAnimations.slideIn(viewHolder.list, viewHolder.snapshot, viewHolder.title, true, !newMark.hasChildren());
            } else {
                SlideAnimations.slideOut(viewHolder.list, viewHolder.snapshot, viewHolder.title, true, !newMark.hasChildren());
            }
        }

        this.currentMark = newMark;
        refreshOnUiThread();
    }

    public void updateTitle() {
        String title = getActivity().getResources().getString(StringIds.mark_list_title);

        // A root mark, or a mark with an empty name, keeps the string resource title.
        if (!this.currentMark.isRoot() && !this.currentMark.getName().equals("")) {
            title = this.currentMark.getName();
        }

        if (preferences.getBoolean("show_average", false)) {

            float avg = this.currentMark.getAverage();

            // A value of -5 from getAverage leaves the title without a prefix; otherwise "Math"
            // becomes "Ø:" plus the formatted average, then " | Math".
            if (avg != -5) {
                title = "\u00d8:" + GradeCalculator.formatGrade(avg) + " | " + title;
            }
        }
        
        if (this.titleOverride.equals("")) {
        	viewHolder.toolbar.setTitle(title);
        } else {
        	viewHolder.toolbar.setTitle(this.titleOverride);
        }
        

    }

    public GradeItem getMark() {
        return this.currentMark;
    }

    public EntryAdapter getAdapter() {
        return this.adapter;
    }

    public void goUp() {
		// At the root nothing happens; otherwise the animation gets whether the level being left
		// is empty before moving to the parent.
		if(!currentMark.isRoot()) {
			
			if (ShareHelper.isReversed(getActivity())) {
	            SlideAnimations.slideOut(viewHolder.list, viewHolder.snapshot, viewHolder.title, false, adapter.isEmpty());
	        } else {
	            SlideAnimations.slideIn(viewHolder.list, viewHolder.snapshot, viewHolder.title, false, adapter.isEmpty());
	        }
			
			currentMark = currentMark.getParent();
			refreshOnUiThread();
			
		}
    }

    public void setPendingMark(GradeItem newPendingMark) {
        this.pendingMark = newPendingMark;
        // If the mark is already listed it is highlighted and rebound at once; if not, refreshUi
        // highlights it when it appears. Passing null clears the pending mark but leaves any
        // existing highlight.
        if((pendingMark != null) && (adapter.contains(pendingMark))) {
        	pendingMark.setHighlighted(true);
        	getAdapter().updateItem(pendingMark);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
    	View view = inflater.inflate(LayoutIds.fragment_mark_list, container, false);
    	
    	viewHolder = new ViewHolder(view);
    	viewHolder.list.setHasFixedSize(true);
    	
    	LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
    	viewHolder.list.setLayoutManager(layoutManager);

        // The adapter hands back plain items, so each callback casts them to GradeItem before
        // forwarding.
        adapter = new EntryAdapter(getContext(), mark -> notifySelected((GradeItem) mark), mark -> notifyLongClicked((GradeItem) mark));    
    	viewHolder.list.setAdapter(adapter);
        // attach reports every index change so each mark's number follows its position in the
        // list.
        adapter.attach(viewHolder.list, (mark, newIndex) -> setMarkNumber((GradeItem) mark, newIndex));
        // The empty message updates on every adapter change, not only in refreshUi.
        adapter.setChangeListener(() -> updateEmptyMessage());
        
        viewHolder.toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
        viewHolder.toolbar.inflateMenu(MenuIds.mark_list);
    	
    	// The menu must be inflated first, or hidden_action would not be found.
    	hideMenuItem();

		return view;
    }
    
    @Override
    public void onResume() {
        // Settings may have changed while the screen was away, so the title and the adapter's
        // preferences are reloaded and every row is rebound. updateTitle reads currentMark, which
        // stays null when the stored data could not be read (the start dialog shows instead).
        super.onResume();
        // Settings may have changed while the screen was away, so the title, the adapter's
        // preferences and every row are refreshed.
        if (currentMark == null) return;
        updateTitle();
        adapter.loadPreferences();
    	adapter.notifyAllChanged();
    }    

    /**
     * Looks the views up once per created view, so other methods reuse them without searching
     * again.
     */
    class ViewHolder {

        TextView title;
        RecyclerView list;
        ImageView snapshot;
        Toolbar toolbar;

        ViewHolder(View view) {
        	title = (TextView)view.findViewById(IdRes.list_title);
        	list = (RecyclerView)view.findViewById(IdRes.mark_list);
        	snapshot = (ImageView)view.findViewById(IdRes.list_image);
        	toolbar = (Toolbar)view.findViewById(IdRes.toolbar);
        }

    }
}
