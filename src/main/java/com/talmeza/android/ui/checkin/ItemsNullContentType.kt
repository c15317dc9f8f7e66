package com.talmeza.android.ui.checkin

/**
 * The default content type lambda param in [LazyListScope.items]:
 * every item has a null content type.
 */
public object ItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, whatever its value or type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
