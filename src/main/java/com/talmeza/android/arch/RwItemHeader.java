/*
 * Drawer row for a section title: it reports the HEADER_ITEM view type and inflates a
 * drawer_header view that shows its text.
 */
package com.talmeza.android.arch;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talmeza.android.R;

/**
 * A section title row in the navigation drawer. RwHome ignores clicks on it.
 */
public class RwItemHeader implements RwItem {

    public final String _displayText;

    public RwItemHeader(String text) {
        _displayText = text;
    }

    @Override
    public int getViewType() {
        return RwItemAdapter.RowType.HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        // convertView is never reused; a new view is inflated on every call.
        View view = inflater.inflate(R.layout.drawer_header, parent, false);

        TextView txt = view.findViewById(R.id.lblDisplay);
        txt.setText(_displayText);

        return view;
    }
}
