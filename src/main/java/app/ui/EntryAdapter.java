/*
 * Binds GradeItem rows into a sorted RecyclerView list, where each row's view type is the item's
 * type. Type 2 gets a header layout and every other type gets an entry layout. Every row gets the
 * title, long-press, inactive dimming and drag-handle binding, and types 0 and 1 also get value
 * colouring, comment, weight and icon. Display settings come from the default SharedPreferences
 * and take effect only once loadPreferences has run and rows are bound again. In name-edit mode,
 * titles turn into editable fields and each edit is written back to the item stored in the title
 * view's tag.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import model.GradeItem;
import res.DrawableIds;
import res.IdRes;
import res.LayoutIds;
import app.sorted.SortedListAdapter;
import app.grades.GradeCalculator;

public class EntryAdapter extends SortedListAdapter {
    private final SharedPreferences prefs;
    private boolean showComments = false;
    private boolean showWeight = false;
    /**
     * 0 means no highlighting, 1 highlights grades at or above highlightValue, and 2 highlights
     * grades at or below it.
     */
    private int highlightState = 0;
    private float highlightValue = 0.0f;
    private boolean nameEditMode = false;

    /**
     * Holder for entry rows. It extends the title-row holder, so bindTitleRow and bindDetailRow
     * can both work on it.
     */
    class DetailHolder extends RowHolder {
        TextView commentText;
        TextView weightText;
        ImageView iconView;
        TextView valueText;

        DetailHolder(View view) {
            super(view);
            this.valueText = (TextView) view.findViewById(IdRes.row_value);
            this.commentText = (TextView) view.findViewById(IdRes.row_comment);
            this.weightText = (TextView) view.findViewById(IdRes.row_weight);
            this.iconView = (ImageView) view.findViewById(IdRes.row_icon);
        }
    }

    /**
     * Holder for header rows and base for entry rows. Its text watcher is attached once per holder
     * and looks up the item from the title's tag on each change, so it follows whatever item the
     * holder is rebound to.
     */
    class RowHolder extends RecyclerView.ViewHolder {
        ViewGroup container;
        ImageView handle;
        TextView title;

        RowHolder(View view) {
            super(view);
            this.container = (ViewGroup) view.findViewById(IdRes.row_container);
            this.title = (TextView) view.findViewById(IdRes.row_title);
            this.handle = (ImageView) view.findViewById(IdRes.row_handle);
            // In bulk rename an edited title becomes the custom name of the item bound to the row.
            this.title.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence text, int start, int before, int count) {
                }

                public void afterTextChanged(Editable text) {
                    // bindTitleRow sets the tag before the text. When setText fires this watcher
                    // during binding, the new item's title already equals the text, so no custom
                    // name is written.
                    GradeItem item = (GradeItem) title.getTag();
                    if (nameEditMode && item != null && !text.toString().equals(item.getTitle())) {
                        item.setCustomName(text.toString());
                    }
                }
            });
        }
    }

    /**
     * clickListener receives taps and longClickListener long presses. Display settings stay at the
     * field defaults, with comments hidden, until loadPreferences is called.
     */
    public EntryAdapter(Context context, SortedListAdapter.ItemListener clickListener, SortedListAdapter.ItemListener longClickListener) {
        super(GradeItem.class);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        setClickListener(clickListener);
        setLongClickListener(longClickListener);
    }

    /**
     * Taps anywhere on the container go to the click listener with the bound item.
     */
    private void bindDetailRow(DetailHolder detailHolder, final GradeItem gradeItem) {
        detailHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EntryAdapter.this.onItemClick(gradeItem, view);
            }
        });
        detailHolder.valueText.setText(GradeCalculator.formatGrade(gradeItem.getGrade().floatValue()));
        // Grades of exactly -5 or -1 are drawn grey and skip highlighting entirely.
        if (gradeItem.getGrade().floatValue() == -5.0f || gradeItem.getGrade().floatValue() == -1.0f) {
            detailHolder.valueText.setTextColor(Color.GRAY);
        } else {
            detailHolder.valueText.setTextColor(-13142554);
            // State 1 highlights values at or above the threshold, state 2 values at or below it.
            int state = this.highlightState;
            // Example: with state 1 and a threshold of 4.0, grades 4.0 and 5.5 get the highlight
            // colour, while 3.9 keeps the default colour set just above.
            if (state == 1) {
                if (gradeItem.getGrade().floatValue() >= this.highlightValue) {
                    detailHolder.valueText.setTextColor(-3407872);
                }
            } else if (state == 2 && gradeItem.getGrade().floatValue() <= this.highlightValue) {
                detailHolder.valueText.setTextColor(-3407872);
            }
        }
        // An empty comment hides the view even when comments are switched on.
        if ("".equals(gradeItem.getComment()) || !this.showComments) {
            detailHolder.commentText.setVisibility(View.GONE);
        } else {
            detailHolder.commentText.setVisibility(View.VISIBLE);
            detailHolder.commentText.setText(gradeItem.getComment());
        }
        detailHolder.handle.setVisibility(isHandleVisible() ? View.VISIBLE : View.GONE);
        // With weights off, the text is emptied rather than the view hidden.
        detailHolder.weightText.setText(this.showWeight ? gradeItem.getWeight() : "");
        // Type 1 items get the alternate icon. SRC_IN tinting keeps the icon's shape and paints it
        // in the item's colour.
        if (gradeItem.getType() == 1) {
            detailHolder.iconView.setImageResource(DrawableIds.item_icon_alternate);
        } else {
            detailHolder.iconView.setImageResource(DrawableIds.item_icon);
        }
        detailHolder.iconView.setColorFilter(gradeItem.getColor(), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Long presses anywhere on the container go to the long-click listener with the bound item.
     */
    private void bindTitleRow(RowHolder rowHolder, final GradeItem gradeItem) {
        rowHolder.title.setTag(gradeItem);
        rowHolder.title.setText(gradeItem.getTitle());
        // The title is an editable field only in bulk rename; otherwise taps reach the row.
        rowHolder.title.setEnabled(this.nameEditMode);
        rowHolder.title.setClickable(this.nameEditMode);
        rowHolder.title.setLongClickable(this.nameEditMode);
        rowHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return EntryAdapter.this.onItemLongClick(gradeItem, view);
            }
        });
        // Inactive items are shown at 30% opacity.
        rowHolder.container.setAlpha(gradeItem.isInactive() ? 0.3f : 1.0f);
        bindHandle(rowHolder, rowHolder.handle);
    }

    private boolean onItemLongClick(GradeItem gradeItem, View view) {
        notifyLongClicked(gradeItem);
        return true;
    }

    private void onItemClick(GradeItem gradeItem, View view) {
        notifyClicked(gradeItem);
    }

    /**
     * Only reads the preferences into fields and triggers no rebind; rows already shown keep their
     * old look until they are bound again.
     */
    public void loadPreferences() {
        this.highlightState = this.prefs.getInt("highlight_state", 0);
        this.highlightValue = this.prefs.getFloat("highlight_value", 0.0f);
        this.showWeight = this.prefs.getBoolean("show_weight", false);
        this.showComments = this.prefs.getBoolean("show_comment", true);
    }

    /**
     * Bulk rename: every row's title becomes editable into its custom name and the drag handles
     * show.
     */
    public void setNameEditMode(boolean nameEditMode) {
        this.nameEditMode = nameEditMode;
        // Title editability is read in bindTitleRow, so the new mode reaches each row as that row
        // is bound.
        setHandleVisible(nameEditMode);
    }

    @Override
    public int getItemViewType(int position) {
        // The item type doubles as the view type that onCreateViewHolder switches on.
        return ((GradeItem) get(position)).getType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTitleRow((RowHolder) holder, (GradeItem) get(position));
        // Types 0 and 1 were created as DetailHolder, so the cast holds. Type 2 headers, and any
        // other type, get only the title binding.
        if (holder.getItemViewType() == 1 || holder.getItemViewType() == 0) {
            bindDetailRow((DetailHolder) holder, (GradeItem) get(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Only type 2 inflates the header layout. Every other type becomes an entry row.
        if (viewType == 2) {
            return new RowHolder(LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.list_item_header, viewGroup, false));
        }
        return new DetailHolder(LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.list_item_entry, viewGroup, false));
    }
}
