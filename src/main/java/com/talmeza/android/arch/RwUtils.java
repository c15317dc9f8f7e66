/*
 * Static helpers that add an item to a menu or submenu in group 0, using reqCode as the item id
 * and order as its position, then set its icon and show-as-action mode.
 */
package com.talmeza.android.arch;

import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

public class RwUtils {
    public static MenuItem addMenuItem(Menu menu, int mId, int reqCode, int txtId, int iconId, int order, int actionType)
    {
        MenuItem item = menu.add(0, reqCode, order, txtId);
        item.setShowAsAction(actionType);
        item.setIcon(iconId);
        return item;
    }

    public static MenuItem addSubMenuItem(SubMenu menu, int mId, int reqCode, int txtId, int iconId, int order, int actionType)
    {
        MenuItem item = menu.add(0, reqCode, order, txtId);
        item.setShowAsAction(actionType);
        item.setIcon(iconId);
        return item;
    }

}
