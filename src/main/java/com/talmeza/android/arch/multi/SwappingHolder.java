/*
 * View holder whose item view can show an activated state only in selection mode.
 * MultiSelectorHash calls setSelectable before setActivated, so the mode flag set first decides
 * whether an activation request becomes visible.
 */
package com.talmeza.android.arch.multi;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row that can be in selection mode. Its item view shows the activated state only while the
 * row is selectable; MultiSelectorHash keeps both in step with the selection.
 */
public class SwappingHolder extends RecyclerView.ViewHolder {

    private boolean mIsSelectable = false;

    public SwappingHolder(View itemView) {
        super(itemView);
    }

    /**
     * The selection key of the row shown, null when none. Rows that take part in multi-selection
     * override this with the id of their entity.
     */
    public String getKey() {
        return null;
    }

    /**
     * Leaving selection mode clears the activated look.
     */
    public void setSelectable(boolean isSelectable) {
        mIsSelectable = isSelectable;
        if (!isSelectable) {
            itemView.setActivated(false);
        }
    }

    public void setActivated(boolean isActivated) {
        // Both conditions are needed: outside selection mode a selected row still shows as not
        // activated.
        itemView.setActivated(mIsSelectable && isActivated);
    }
}
