package com.talmeza.android.arch.multi;

/**
 * Receives the drag and swipe results of an ItemTouchHelper callback.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Called when an item has been dragged from one position to another.
     *
     * @param fromPosition The start position of the moved item.
     * @param toPosition   The position the item was moved to.
     */
    void onItemMove(int fromPosition, int toPosition);

    /**
     * Called when an item has been swiped away.
     *
     * @param position The position of the dismissed item.
     */
    void onItemDismiss(int position);

}
