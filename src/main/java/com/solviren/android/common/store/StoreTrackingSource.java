package com.solviren.android.common.store;

import android.net.Uri;

/**
 * Supplies store links that carry tracking information. A null return makes
 * Store.TrackingStoreUriBuilder use the plain store URI.
 */
public interface StoreTrackingSource {
    /**
     * Create a tracking URI for the provided store/package. A null value indicates that the
     * default non-tracking URI should be provided.
     *
     * @param store       the store to provide tracking for
     * @param packageName the package name of the app
     * @return a URI with tracking info, or null
     */
    public Uri trackingUri(Store store, String packageName);
}
