/*
 * Shows a palette of circular color swatches in an AlertDialog and reports the user's choice
 * through a listener. The static show first removes any picker under TAG, then stores the callback
 * and the starting color on a new instance. onCreateDialog builds a GridView whose adapter draws
 * each palette string as a filled oval and puts a check mark on the one equal to _color. _color is
 * the shared state: show sets it, a saved bundle restores it, a tap overwrites it, Cancel reports
 * it, and onSaveInstanceState writes it back out.
 */
package com.talmeza.android.ui.pickers;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.talmeza.android.R;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwImgUtils;

import java.util.List;

/**
 * Dialog with the palette of RwImgUtils.getColorPickerItems(). Tapping a swatch closes the dialog
 * and reports (true, that color); Cancel reports (false, the color passed to show). The swatch
 * equal to the color passed to show carries a check mark.
 */
public class RwColorPicker extends DialogFragment {

    /**
     * Serves as the fragment tag that show removes and adds under, and as the log tag.
     */
    static final String TAG = "RwColorPicker";
    /**
     * Bundle key under which _color survives re-creation.
     */
    private static final String STATE_COLOR = "color";

    /**
     * Kept only on the instance and never written to the bundle, so a system-rebuilt instance has
     * it null; both listeners check for null before calling it.
     */
    OnColorSelectedListener _callback;
    /**
     * ARGB int compared against Color.parseColor results, so callers must pass the full-alpha
     * value, e.g. 0xFFFF0000 for red, for the check mark to appear.
     */
    int _color;

    public interface OnColorSelectedListener {
        void onColorSelected(boolean isSuccess, int color);
    }

    /**
     * Removes any picker already shown under TAG before adding this one. The callback is set on the
     * instance, so it is null after the fragment is re-created, and the picker then closes.
     * Returns null if an exception is thrown before the fragment is built.
     */
    public static RwColorPicker show(Activity activity, int color, OnColorSelectedListener callback) {
        // Stays null if getFragmentManager or the removal throws, so callers must handle a null
        // return.
        RwColorPicker picker = null;

        try {
            FragmentManager fragmentManager = activity.getFragmentManager();
            // Removing the old picker first keeps at most one picker under TAG.
            RwAppUtils.removeDialogFragment(fragmentManager, TAG);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // With the transaction on the back stack, the fragment is removed again when that
            // back-stack entry is popped.
            transaction.addToBackStack(null);

            picker = new RwColorPicker();
            // Set directly rather than through fragment arguments, which is why a re-created
            // instance has no callback.
            picker._callback = callback;
            picker._color = color;
            // show(transaction, tag) adds the fragment under TAG and commits the transaction.
            picker.show(transaction, TAG);
        }
        catch (Exception e) {
            // Failures are only logged, not rethrown; the caller learns of them through the return
            // value.
            RwLog.log(TAG, "show", e, 0);
        }

        return picker;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Rebuilt after a rotation without its caller's callback: it closes.
        if (savedInstanceState != null && _callback == null)
            return RwAppUtils.closeRebuiltPicker(this);
        final Activity act = getActivity();
        if (savedInstanceState != null) {
            // Falls back to 0 when the key is absent.
            _color = savedInstanceState.getInt(STATE_COLOR, 0);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.RwAlertDialogTheme);
        builder.setTitle(R.string.locHeadingColor);

        final List<String> items = RwImgUtils.getColorPickerItems();
        // dp converts density-independent units to pixels, e.g. 48 at density 2.0 gives 96 px per
        // swatch.
        final int swatchSize = dp(act, 48);
        final int padding = dp(act, 16);

        GridView palette = new GridView(act);
        // AUTO_FIT with a fixed column width fits as many 48dp columns as the width allows, and
        // STRETCH_SPACING_UNIFORM spreads the leftover width evenly around them.
        palette.setNumColumns(GridView.AUTO_FIT);
        palette.setColumnWidth(swatchSize);
        palette.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        palette.setVerticalSpacing(padding / 2);
        palette.setPadding(padding, padding, padding, padding);
        palette.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled view only when it is an ImageView; otherwise a new one is
                // made.
                ImageView swatch = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(act);
                // Size is set on every call so reused and new views both stay square at
                // swatchSize.
                swatch.setLayoutParams(new AbsListView.LayoutParams(swatchSize, swatchSize));

                // Color.parseColor throws IllegalArgumentException on a string it cannot read, so
                // every palette entry must be in a form it accepts, such as #RRGGBB.
                int color = Color.parseColor(items.get(position));
                // A fresh oval drawable per row, so recycled views never share one drawable's
                // color.
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(color);
                swatch.setBackground(circle);
                swatch.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // Integer comparison: "#FF0000" parses to 0xFFFF0000 and matches only a _color
                // with full alpha.
                if (color == _color) {
                    swatch.setImageResource(R.drawable.icc_check);
                } else {
                    // Clears a check mark left on a recycled view from another position.
                    swatch.setImageDrawable(null);
                }
                return swatch;
            }
        });
        palette.setOnItemClickListener((parent, view, position, id) -> {
            // _color is updated before the callback and dismissal, so the reported color and any
            // saved state agree.
            _color = Color.parseColor(items.get(position));
            if (_callback != null) {
                _callback.onColorSelected(true, _color);
            }
            // Closes the dialog itself, since a grid tap, unlike a dialog button, does not dismiss
            // the dialog.
            dismiss();
        });
        builder.setView(palette);

        // A tap on a swatch closes the dialog at once, so when Cancel is reached _color still
        // holds the value from show or from the restored bundle; the AlertDialog dismisses itself
        // after this listener.
        builder.setNegativeButton(R.string.txtCancel, (d, what) -> {
            if (_callback != null) {
                _callback.onColorSelected(false, _color);
            }
        });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written before calling super so the color is in the bundle alongside the fragment's own
        // state.
        outState.putInt(STATE_COLOR, _color);
        super.onSaveInstanceState(outState);
    }

    private static int dp(Context context, int value) {
        // Rounds to the nearest pixel, e.g. 16 at density 1.5 gives 24.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
