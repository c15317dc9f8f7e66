package com.talmeza.android.arch;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets a row ask its owner to start dragging its RecyclerView holder.
 */
public interface OnStartDragListener {

    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
