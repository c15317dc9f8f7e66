/*
 * ArrayAdapter whose rows render themselves: each RwItem returns its own view and view type, and
 * the adapter only forwards the calls.
 */
package com.talmeza.android.arch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class RwItemAdapter extends ArrayAdapter<RwItem> {

    public enum RowType {
        LIST_ITEM,
        HEADER_ITEM
    }

    private LayoutInflater mInflater;

    public RwItemAdapter(Context context, List<RwItem> items) {
        super(context, 0, items);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires every getItemViewType result to lie in 0..count-1, so items must
        // return a RowType ordinal, which is 0 or 1 here.
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RwItem item = getItem(position);
        return item.getView(mInflater, convertView, parent);
    }
}
