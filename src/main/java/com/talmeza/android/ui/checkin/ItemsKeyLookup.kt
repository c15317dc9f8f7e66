package com.talmeza.android.ui.checkin

/**
 * A wrapper around the key lambda param in [LazyListScope.items]
 * that maps an index to the key of the item at that index.
 */
public class ItemsKeyLookup(
    private val key: (item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * index must be within items, or list access throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
