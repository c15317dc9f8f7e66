package com.talmeza.android.ui.checkin

/**
 * A wrapper around the content type lambda param in
 * [LazyListScope.items] that maps an index to the
 * content type of the item at that index.
 */
public class ItemsContentTypeLookup(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * An out-of-range index throws; otherwise the result is whatever contentType returns.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
