package app.sorted;

import androidx.annotation.NonNull;

/**
 * Reports the new position of every item through a {@link MoveListener} after an item was
 * dragged, then sorts the adapter again.
 */
public class ItemMover {

    private final SortedListAdapter adapter;
    private MoveListener moveListener;

    public interface MoveListener {
        void onMove(Object object, int newIndex);
    }

    ItemMover(@NonNull SortedListAdapter adapter, MoveListener moveListener) {
        this.adapter = adapter;
        this.moveListener = moveListener;
    }

    /**
     * Gives every item its new index, treating the item at from as moved to to. For items A, B, C,
     * D with from 0 and to 2, the results are B 0, C 1, A 2, D 3. When from equals to, every item
     * keeps its own index.
     */
    public void moveItem(int from, int to) {
        int result = 0;
        for (int index=0; index<adapter.getItemCount(); index++) {

            // Moving up: the slot at to is left free for the moved item, so later items shift down
            // by one.
            if (index == to && to < from) {
                result++;
            }

            if (index == from) {
                moveListener.onMove(adapter.get(index), to);
            } else {
                moveListener.onMove(adapter.get(index), result);
                result++;
            }

            // Moving down: the item at to moves to one below the moved item.
            if (index == to && to > from) {
                result++;
            }

        }
        adapter.sort();
    }
}
