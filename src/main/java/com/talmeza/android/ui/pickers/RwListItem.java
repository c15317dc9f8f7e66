/*
 * Plain holder for one picker entry: text, key, id and image resource.
 */
package com.talmeza.android.ui.pickers;

import java.util.UUID;

public class RwListItem {
    public String text;
    public String key;
    public UUID id;
    public int imgId;
}
