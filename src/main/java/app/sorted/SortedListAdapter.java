package app.sorted;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import java.util.List;

/**
 * Represents a {@link RecyclerView.Adapter} backed by a {@link SortedList} for automatic ordering of a dataset on change.
 */
public abstract class SortedListAdapter extends RecyclerView.Adapter {

    /**
     * Assigned only in attach(); a handle touched before attach() is called dereferences null.
     */
    private ItemTouchHelper touchHelper;

    public interface ChangeListener {
        /**
         * Called when the dataset changes in any way.
         */
        void onChanged();
    }

    public interface ItemListener {
        /**
         * Called whenever an item is tapped or long-pressed.
         * @param item The item tapped or long-pressed.
         */
        void onItem(Object item);
    }

    private boolean handleVisible = false;

    @Nullable
    private ChangeListener changeListener;

    @Nullable
    private ItemListener clickListener;
    @Nullable
    private ItemListener longClickListener;

    private final SortedList list;

    /**
     * Does nothing when no ChangeListener is set.
     */
    private void dispatchChanged() {
        if (changeListener != null) {
            changeListener.onChanged();
        }
    }

    private void repositionAt(int index) {
        list.recalculatePositionOfItemAt(index);
    }

    public void setLongClickListener(@NonNull ItemListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Adds an item to the SortedListAdapter.
     * @param item The {@link Comparable} item to add to the SortedListAdapter.
     */
    public void add(@NonNull Comparable item) {
        list.add(item);
    }

    public void addAll(@NonNull List items) {
        list.addAll(items);
    }

    /**
     * Every item stored must be a Comparable. The casts in the callback throw ClassCastException
     * for any other type.
     */
    public SortedListAdapter(@NonNull Class<? extends Comparable> clazz) {
        // Ordering comes from compareTo. Both equality checks use equals, so an item equal to a
        // stored one counts as unchanged.
        list = new SortedList(clazz, new SortedList.Callback() {
            public int compareItems(Comparable item1, Comparable item2) {
                return item1.compareTo(item2);
            }

            public boolean itemsEqual(Comparable item1, Comparable item2) {
                return item1.equals(item2);
            }

            public boolean contentsEqual(Comparable item1, Comparable item2) {
                return item1.equals(item2);
            }

            @Override
            public int compare(Object item1, Object item2) {
                return compareItems((Comparable) item1, (Comparable) item2);
            }

            @Override
            public boolean areItemsTheSame(Object item1, Object item2) {
                return itemsEqual((Comparable) item1, (Comparable) item2);
            }

            @Override
            public boolean areContentsTheSame(Object item1, Object item2) {
                return contentsEqual((Comparable) item1, (Comparable) item2);
            }

            @Override
            public void onInserted(int position, int count) {
                // Each range notification reaches the RecyclerView first and the ChangeListener
                // second, so the listener sees the adapter already updated.
                notifyItemRangeInserted(position, count);
                dispatchChanged();
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
                dispatchChanged();
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
                dispatchChanged();
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
                dispatchChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Requires setClickListener() to have been called first; clickListener is used without a null
     * check.
     */
    protected void notifyClicked(@NonNull Comparable item) {
        clickListener.onItem(item);
    }

    /**
     * Requires setLongClickListener() to have been called first; longClickListener is used without
     * a null check.
     */
    protected void notifyLongClicked(@NonNull Comparable item) {
        longClickListener.onItem(item);
    }

    public boolean contains(@NonNull Comparable item) {
        return list.indexOf(item) != SortedList.INVALID_POSITION;
    }

    /**
     * Linear scan in position order. Returns the first stored item equal to the argument, or the
     * argument itself when none matches, so the result is never null.
     */
    @NonNull
    public Comparable find(@NonNull Comparable item) {
        for (int i = 0; i < getItemCount(); i++) {
            if (get(i).equals(item)) {
                return get(i);
            }
        }
        return item;
    }

    @NonNull
    public Comparable get(int position) {
        return (Comparable) list.get(position);
    }

    public void attach(RecyclerView recyclerView, final ItemMover.MoveListener moveListener) {
        SwipeDragCallback callback = new SwipeDragCallback(this, moveListener);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    public boolean isHandleVisible() {
        return handleVisible;
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public void updateItem(@NonNull Comparable item) {
        notifyItemChanged(list.indexOf(item));
    }

    /**
     * Visibility is read on every bind, so setHandleVisible() takes effect through the rebind that
     * notifyAllChanged() triggers.
     */
    protected void bindHandle(@NonNull final RecyclerView.ViewHolder holder, @NonNull ImageView handleView) {
        handleView.setVisibility(isHandleVisible() ? View.VISIBLE : View.GONE);
        handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is acted on. Returning false leaves the event unconsumed, so
                // other touch handling still receives it.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    touchHelper.startDrag(holder);
                }
                return false;
            }
        });
    }

    /**
     * Sorts the SortedListAdapter by bubble sort; not the most efficient, but it does keep the
     * recyclerView quite nicely in synch with the index of items in the set.
     */
    public void sort() {

        list.beginBatchedUpdates();

        boolean swapped = true;
        // Count taken before the loop, so it can be compared with the count afterwards.
        int size = getItemCount();
        int index;
        // really, really inefficient bubble sort.
        while (swapped) {
            swapped = false;
            // A pass stops at the first out-of-order neighbour pair and starts over from index 0.
            // The loop ends only after a full pass finds none.
            for (index = 0; index < getItemCount() - 1; index++) {
                if (get(index).compareTo(get(index + 1)) > 0) {
                    repositionAt(index);
                    swapped = true;
                    break;
                }
            }
        }

        if (size != getItemCount()) {
            throw new RuntimeException("Fatal: itemCount does not match after sorting.");
        }

        list.endBatchedUpdates();
    }

    public void notifyAllChanged() {
        // On an empty adapter the range is 0 to 0.
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Removes an item from the SortedListAdapter; if no item was found, nothing is removed.
     * @param item The {@link Comparable} item to remove from the SortedListAdapter.
     */
    public void remove(@NonNull Comparable item) {
        list.remove(item);
    }

    /**
     * Clears the SortedListAdapter.
     */
    public void clear() {
        list.clear();
    }

    public void replaceAll(@NonNull List items) {
        // clear() runs before addAll(), and both sit between the same beginBatchedUpdates() and endBatchedUpdates() calls
        // used by sort().
        list.beginBatchedUpdates();

        clear();
        addAll(items);

        list.endBatchedUpdates();
    }

    /**
     * @param changeListener A {@link ChangeListener} to add to the SortedListAdapter.
     */
    public void setChangeListener(@Nullable ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Sets tha handle visibility to true or false; differs from default visibility in that calling
     * this after calling {@link SortedListAdapter#bindHandle(RecyclerView.ViewHolder, ImageView)}
     * updates the handle in-place.
     * @param visible Whether the handle should be visible.
     */
    public void setHandleVisible(boolean visible) {
        this.handleVisible = visible;
        notifyAllChanged();
    }

    public void setClickListener(@NonNull ItemListener itemListener) {
        clickListener = itemListener;
    }
}
