/*
 * A list row that knows its view type and builds its own view.
 */
package com.talmeza.android.arch;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface RwItem {
    int getViewType();
    View getView(LayoutInflater inflater, View convertView, ViewGroup parent);
}
