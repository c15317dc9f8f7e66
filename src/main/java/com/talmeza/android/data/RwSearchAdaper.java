/*
 * Renders search-suggestion rows from a cursor into the search_row layout, taking a drawable
 * resource id, an optional caption and a label from cursor columns 1, 2 and 3. The constructor
 * forwards its column bindings to SimpleCursorAdapter, but getView builds each row itself instead
 * of using those bindings.
 */
package com.talmeza.android.data;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.talmeza.android.R;

import java.util.HashMap;

public class RwSearchAdaper extends SimpleCursorAdapter {

    private static final String TAG = "RwSearchAdaper";

    /**
     * getView reads columns by position, not by name, so this order (icon at 1, text 1 at 2, text
     * 2 at 3) must match the cursor's column order; reordering entries would feed the wrong values
     * to each view.
     */
    public static final String[] SEARCH_SUGGEST_COLUMNS = {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
    };

    public HashMap<Integer, RwGeoResult> suggestionLU = new HashMap<Integer, RwGeoResult>();
    Context _context;

    public RwSearchAdaper(
        Context context,
        int layout,
        Cursor c,
        String[] from,
        int[] to,
        int flags)
    {
        super(context, layout, c, from, to, flags);
        _context = context;
    }

    /**
     * A new row is inflated on every call and convertView is never reused, so the from/to bindings
     * given to the constructor do not affect what is drawn.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cursor c = (Cursor) getItem(position);
        LayoutInflater inflater = LayoutInflater.from(_context);
        convertView = inflater.inflate(R.layout.search_row, parent, false);


        // The icon column must hold a resource id as a decimal string; a null or non-numeric value
        // makes the parseInt below throw NumberFormatException.
        String imageIndex = c.getString(1);
        String caption = c.getString(2);
        String label = c.getString(3);

        ImageView imgAction = (ImageView) convertView.findViewById(R.id.imgAction);
        TextView lblTitle = (TextView) convertView.findViewById(R.id.lblTitle);
        TextView lblText1 = (TextView) convertView.findViewById(R.id.lblText1);

        // A caption of only whitespace counts as missing, so "  " hides the title; GONE rather
        // than INVISIBLE means the empty title takes no space.
        boolean isThereTitle =  (caption != null && !TextUtils.isEmpty(caption.trim()));
        if (isThereTitle) {
            lblTitle.setVisibility(View.VISIBLE);
            lblTitle.setText(caption);
        }
        else {
            lblTitle.setVisibility(View.GONE);
        }
        lblText1.setText(label);
        int tmpIntRes = Integer.parseInt(imageIndex);
        imgAction.setImageResource(tmpIntRes);

        return convertView;
    }
}
