/*
 * Item decoration that reserves a band below each row and paints the divider into it, skipping the
 * final adapter row. getItemOffsets grows the row's bottom inset by the drawable's intrinsic
 * height, and onDraw fills exactly that band. Both rely on isLast, so the space and the painting
 * always agree.
 */
package com.talmeza.android.arch;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the drawable as a horizontal line under every row except the last one of the adapter.
 */
public class RwDivider extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;

    public RwDivider(Drawable divider) {
        mDivider = divider;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Rows with no adapter position get no band either, matching onDraw.
        if (!isLast(view, parent, state)) {
            outRect.bottom = mDivider.getIntrinsicHeight();
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent, state))
                continue;

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts below the bottom margin, at the top of the reserved band; e.g. child bottom
            // 200, margin 8 and height 2 give bounds 208 to 210.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(child.getLeft(), top, child.getRight(), bottom);
            mDivider.draw(c);
        }
    }

    private static boolean isLast(View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // NO_POSITION covers views no longer tied to the adapter, such as rows animating out; they
        // are treated like the last row.
        return position == RecyclerView.NO_POSITION || position == state.getItemCount() - 1;
    }
}
