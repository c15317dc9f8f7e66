package com.talmeza.android.data;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLngBounds;
import com.solviren.android.commoncore.util.ParamUtil;
import com.talmeza.android.RwApp;
import com.talmeza.android.network.RequestErrorInfo;
import com.talmeza.android.network.SearchData;
import com.talmeza.android.network.Success;
import com.talmeza.android.utils.geo.RwGeoUtils;
import com.talmeza.android.utils.geo.RwLocationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Gets contact geo data for string passed in.
 */
///////////////////////////////////////////////////////////////////////////////////////////////////
public class RwTaskGetContact
{
    static final String TAG = "RwTaskGetContact";

    /**
     * Interface for classes that would like to make requests for contact geocoding.
     */
    public interface ContactCallback {
        /**
         * Called if the contact geocode is successful
         *
         */
        void onSuccess(@NonNull RwGeoResults results);

        /**
         * Called if the contact geocode fails due to the search text being too short.
         */
        void onBadInputFailure();   // search text was too short...

        /**
         * Called if the contact geocode fails for a network reason
         */
        void onRequestFailure(@NonNull RequestErrorInfo errorInfo);
    }

    /**
     * Perform a request to geocode contacts.
     * The range for the search can be bounded by searchBounds. If searchBounds is null, a box bounded
     * by some nominal distance from the users location will be used.
     *
     * @param searchString text we're looking for, 4 or more non-space chars
     * @param searchBounds bounding box we're searching in
     */
    public static void getContactGeo(@Nullable String searchString,
                                     @Nullable LatLngBounds searchBounds,
                                     @NonNull final ContactCallback contactCallback) {
        ParamUtil.validateParamsNotNull(contactCallback);

        // A null search string is reported the same way as one with fewer than 4 non-whitespace
        // characters.
        if (searchString == null || searchString.replaceAll("\\s+", "").length() < RwTaskGeocode.MIN_SEARCH_TERM_LENGTH_NO_SPACE) {
            contactCallback.onBadInputFailure();
            return;
        }

        // We have no region, make one up
        if (searchBounds == null) {
            // If the current location is unknown, the bounds stay null and the search is not
            // limited to a region.
            Location myLoc = RwLocationService.getMyLocation();
            if (myLoc != null)
                searchBounds =
                        RwGeoUtils.boundsWithCenterAndLatLngDistance(RwGeoUtils.getGSpot(myLoc), 50000f, 50000f);
        }

        final SearchData.Builder searchBuilder = new SearchData.Builder()
            .address(searchString)
            .languageCode(Locale.getDefault().getLanguage())
            .regionCode(Locale.getDefault().getCountry());

        if (searchBounds != null) {
            searchBuilder.within(searchBounds);
        }

        RwApp.current.loginStatusManager.<RwGeoResults>performAuthorizedRequest(
                (token, apiHelper, callback) -> apiHelper.searchAsync(token, searchBuilder.build(), callback::onResponse),
                result -> {
                    if (result instanceof Success) {
                        RwGeoResults req = ((Success<RwGeoResults>)result).getData();
                        final RwGeoResults results;
                        if (!req.getItems().isEmpty()) {
                            // set list to be type contact
                            List<RwGeoResult> list = new ArrayList<>(req.getItems());
                            for (RwGeoResult item : list) {
                                // The source type is stored as an ordinal, so reordering
                                // RwSrcTypes changes the stored value.
                                item.sourceType = RwGeoResult.RwSrcTypes.Contact.ordinal();
                            }
                            results = new RwGeoResults(req.getStatus(), list);
                        } else {
                            // Empty results are passed through unchanged.
                            results = req;
                        }
                        // Unlike geocode, the number of results is not capped here.
                        contactCallback.onSuccess(results);
                    } else {
                        // Any result that is not a Success is assumed to be an Error.
                        contactCallback.onRequestFailure(((com.talmeza.android.network.Error)result).getInfo());
                    }
                }
        );
    }
}
