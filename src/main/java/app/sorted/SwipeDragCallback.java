/*
 * Connects an ItemTouchHelper to a SortedListAdapter. Each drag step passes the dragged and target
 * adapter positions to an ItemMover, which reports new indices to the MoveListener and then
 * re-sorts the adapter. Long-press drag and swipe are both switched off, so a drag needs an
 * explicit startDrag call, as bindHandle makes on ACTION_DOWN.
 */
package app.sorted;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeDragCallback extends ItemTouchHelper.Callback {

    private final ItemMover mover;
    private final SortedListAdapter adapter;

    SwipeDragCallback(@NonNull SortedListAdapter adapter, ItemMover.MoveListener moveListener) {
        super();
        this.adapter = adapter;
        this.mover = new ItemMover(adapter, moveListener);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Looks up the item at its current adapter position and removes it from the sorted list,
        // whose onRemoved callback notifies the RecyclerView.
        adapter.remove(adapter.get(viewHolder.getAdapterPosition()));
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        mover.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper that the move was applied, after moveItem has
        // already re-sorted the adapter.
        return true;
    }
}
