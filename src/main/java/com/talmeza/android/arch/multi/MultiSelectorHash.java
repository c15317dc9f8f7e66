/*
 * Tracks selected row keys in an insertion-ordered set, plus a weak map from each view holder to
 * the key it currently shows. Every change to the selection or the mode is pushed to the affected
 * holders through refreshHolder, which sets the holder's selectable flag and activated look.
 * Adapters call bindHolder on each bind and tapSelection on click. The map lets one key reach
 * every holder bound to it, and lets selected keys exist without any holder.
 */
package com.talmeza.android.arch.multi;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Multi-selection of list rows by string key (an entity id), so the selection survives row
 * recycling and can hold keys that have no row on screen. Holders are bound to their current key
 * with bindHolder and are held weakly.
 */
public class MultiSelectorHash {

    /**
     * Insertion-ordered, so getSelectedKeys lists keys in selection order; re-adding a selected
     * key keeps its first position.
     */
    private final Set<String> mSelected = new LinkedHashSet<>();
    /**
     * Weak keys let discarded holders drop out without an unbind call; a value is null when a
     * holder was bound to a null key.
     */
    private final Map<SwappingHolder, String> mHolders = new WeakHashMap<>();
    private boolean mIsSelectable = false;

    public boolean isSelectable() {
        return mIsSelectable;
    }

    /**
     * Entering or leaving selection mode refreshes every bound holder.
     */
    public void setSelectable(boolean isSelectable) {
        mIsSelectable = isSelectable;
        refreshAllHolders();
    }

    /**
     * A null key is never selected.
     */
    public boolean isSelected(String key) {
        return key != null && mSelected.contains(key);
    }

    /**
     * Whether the key the holder is bound to is selected; false for an unbound holder.
     */
    public boolean isSelected(SwappingHolder holder) {
        // An unbound holder yields null, which isSelected(String) treats as not selected.
        return isSelected(mHolders.get(holder));
    }

    /**
     * Sets the key's state and refreshes the holder bound to it, if any. Returns the key's state
     * afterwards, which is false for a null key.
     */
    public boolean setSelected(String key, boolean isSelected) {
        if (key == null) {
            return false;
        }
        if (isSelected) {
            mSelected.add(key);
        } else {
            mSelected.remove(key);
        }
        List<SwappingHolder> bound = new ArrayList<>();
        // Two holders can be bound to the same key, so all of them are collected.
        for (Map.Entry<SwappingHolder, String> entry : mHolders.entrySet()) {
            if (key.equals(entry.getValue())) {
                bound.add(entry.getKey());
            }
        }
        // Refreshed after the walk: a holder's setSelectable may call back into this selector.
        for (SwappingHolder holder : bound) {
            refreshHolder(holder);
        }
        return isSelected(key);
    }

    /**
     * In selection mode, toggles the key of the holder and returns true. Outside selection mode,
     * or for an unbound holder, nothing changes and false is returned.
     */
    public boolean tapSelection(SwappingHolder holder) {
        String key = mHolders.get(holder);
        // A holder bound to a null key counts as unbound here.
        if (!mIsSelectable || key == null) {
            return false;
        }
        setSelected(key, !isSelected(key));
        return true;
    }

    /**
     * Keys in the order they were selected.
     */
    public List<String> getSelectedKeys() {
        return new ArrayList<>(mSelected);
    }

    /**
     * Deselects everything and refreshes every bound holder. Selection mode is unchanged.
     */
    public void clearSelections() {
        mSelected.clear();
        refreshAllHolders();
    }

    /**
     * Ties a (recycled) holder to the key of the row it now shows and refreshes it.
     */
    public void bindHolder(SwappingHolder holder, String key) {
        mHolders.put(holder, key);
        refreshHolder(holder);
    }

    public void refreshAllHolders() {
        // Iterates a copy so that callbacks from a holder's refresh cannot disturb the walk over
        // the map.
        for (SwappingHolder holder : new ArrayList<>(mHolders.keySet())) {
            if (holder != null) {
                refreshHolder(holder);
            }
        }
    }

    private void refreshHolder(SwappingHolder holder) {
        holder.setSelectable(mIsSelectable);
        // Reads the key again, so the look follows the holder's current binding rather than the
        // key that caused the refresh.
        holder.setActivated(isSelected(mHolders.get(holder)));
    }
}
