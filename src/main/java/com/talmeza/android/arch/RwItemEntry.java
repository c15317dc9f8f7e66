/*
 * A drawer list row with an icon, a label and an optional count, drawn highlighted when selected.
 * Callers set _isSelected through setSelectedIcon or directly, and changes show only when the
 * adapter asks for the view again, since getView reads the flags only when it builds a row.
 */
package com.talmeza.android.arch;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmeza.android.R;
import com.talmeza.android.RwApp;

public class RwItemEntry implements RwItem {

    /**
     * Shared by every entry: each row gets this height in pixels, because AbsListView.LayoutParams
     * takes pixel sizes.
     */
    public static int _targetHeight = 128;

    public final int _itemId;
    public final int _imageId;
    public final String _tag;

    public String _displayText;
    public String _displayCount;
    public int _imageSelId;
    public boolean _isSelected = false;


    public boolean _isAccount = false;  // hack to change text size in navi drawer for MyAccount

    public RwItemEntry(int itemId, int imageId, String text, String tag, int imageId2, String countText) {

        _tag = tag;
        _displayText = text;
        _itemId = itemId;
        _imageId = imageId;
        _imageSelId = imageId2;
        _displayCount = countText;
    }

    @Override
    public int getViewType() {
        return RwItemAdapter.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {

        View view;

        // A fresh view is inflated on every call and convertView is not reused, so no state from
        // an earlier row carries over.
        view = inflater.inflate(R.layout.drawer_item, parent, false);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                _targetHeight);
        view.setLayoutParams(lp);

        ImageView img = view.findViewById(R.id.imgIcon);
        img.setImageResource(_isSelected ? _imageSelId : _imageId);

        TextView txt = view.findViewById(R.id.lblDisplay);
        txt.setText(_displayText);
        if (_isSelected) {
            txt.setTextColor(RwApp.current.getResources().getColor(R.color.colorPrimary));
        }
        else {
            txt.setTextColor(RwApp.current.getResources().getColor(R.color.gray9));
        }

        // special handling to make text of My Account slightly smaller
        // IF the user is registered.
        if (_isAccount && RwApp.current.isRegistered()) {
            // setTextSize with a plain number uses sp units, so registered users see the account
            // label at 14sp.
            txt.setTextSize(14);
        }

        // A null or empty count leaves lblDisplaySub with whatever text the layout defines.
        if (!TextUtils.isEmpty(_displayCount)) {
            TextView txtSub = view.findViewById(R.id.lblDisplaySub);
            txtSub.setText(_displayCount);
        }

        return view;
    }

     public void setSelectedIcon(boolean iconSelected) {
        _isSelected = iconSelected;
    }
}
