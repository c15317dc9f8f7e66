/*
 * Pairs a status string with a list of RwGeoResult items that cannot be changed after
 * construction.
 */
package com.talmeza.android.data;

import androidx.annotation.NonNull;

import com.solviren.android.commoncore.util.ParamUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RwGeoResults {
    private final List<RwGeoResult> mItems;
    private final String mStatus;

    /**
     * Both arguments are checked for null, and the list is copied before it is wrapped, so later
     * changes to the caller's list do not show here and callers of getItems cannot modify it.
     */
    public RwGeoResults(@NonNull String status, @NonNull List<RwGeoResult> data) {
        ParamUtil.validateParamsNotNull(status, data);
        mStatus = status;
        mItems = Collections.unmodifiableList(new ArrayList<>(data));
    }

    public List<RwGeoResult> getItems() {
        return mItems;
    }

    public String getStatus() {
        return mStatus;
    }
}
