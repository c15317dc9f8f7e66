/*
 * Wraps LinearLayoutManager's layout pass in a try block, so that one kind of failure is logged
 * instead of thrown.
 */
package com.talmeza.android.utils;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmeza.android.data.RwLog;

/**
 * A vertical LinearLayoutManager that survives a layout pass run while the adapter data changed
 * without a matching notify call: RecyclerView's IndexOutOfBoundsException ("Inconsistency
 * detected") is logged and the pass is skipped instead of crashing.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {
    static final String TAG = "CustomLinearLayoutManager";

    public CustomLinearLayoutManager(Context context) {
        // The one-argument constructor gives a vertical, non-reversed layout.
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // Only IndexOutOfBoundsException is caught, and any other exception from the pass
            // still propagates.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            RwLog.log(TAG, "onLayoutChildren", e, 1);
        }
    }
}
