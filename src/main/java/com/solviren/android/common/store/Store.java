package com.solviren.android.common.store;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solviren.android.common.constants.MapQuestApp;
import com.solviren.android.common.util.PackageUtil;

import org.apache.commons.collections4.CollectionUtils;

public enum Store {
    /**
     * com.amazon.venezia
     */
    AMAZON("com.amazon.venezia", "amzn://apps/android", "p") {
        // The store counts as available if any one of three packages is installed: the primary
        // installer or either of these two alternative packages.
        private static final String AMAZON_APPSTORE_FROM_GOOGLE = "com.amazon.mShop.android";
        private static final String AMAZON_APPSTORE_TESTING = "com.amazon.sdktestclient";

        @Override
        public boolean isAvailable(Context context) {
            return PackageUtil.isAppInstalled(context, primaryInstallName())
                    || PackageUtil.isAppInstalled(context, AMAZON_APPSTORE_FROM_GOOGLE)
                    || PackageUtil.isAppInstalled(context, AMAZON_APPSTORE_TESTING);
        }
    },
    /**
     * com.android.vending
     * <p/>
     * Available if the store's in-app billing service can be resolved.
     */
    GOOGLE("com.android.vending", "https://play.google.com/store/apps/details", "id") {
        private static final String AVAILABILITY_CHECK_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

        @Override
        public boolean isAvailable(Context context) {
            // This asks the package manager for services that handle the billing bind action,
            // limited to the Play Store package, with no query flags. The store counts as
            // available only if that result is non-empty.
            return CollectionUtils.isNotEmpty(
                    context.getPackageManager().queryIntentServices(
                            new Intent(AVAILABILITY_CHECK_ACTION).setPackage(primaryInstallName()),
                            0
                    )
            );
        }
    };

    private final String mPrimaryInstallName;
    private final String mBaseUrl;
    private final String mAppParam;

    Store(String primaryInstallName, String baseUrl, String appParam) {
        mPrimaryInstallName = primaryInstallName;
        mBaseUrl = baseUrl;
        mAppParam = appParam;
    }

    public abstract boolean isAvailable(Context context);

    public Uri uriFor(MapQuestApp app) {
        return uriFor(app.packageName());
    }

    public Uri uriFor(String packageName) {
        return Uri.parse(mBaseUrl).buildUpon()
                .appendQueryParameter(mAppParam, packageName)
                .build();
    }

    public TrackingStoreUriBuilder tracking(StoreTrackingSource storeTrackingSource) {
        return new TrackingStoreUriBuilder(storeTrackingSource);
    }

    public String primaryInstallName() {
        return mPrimaryInstallName;
    }

    /**
     * This class is a non-static inner class, so each instance is tied to the Store that created
     * it through Store.this.
     */
    public class TrackingStoreUriBuilder {
        private final StoreTrackingSource mStoreTrackingSource;

        private TrackingStoreUriBuilder(StoreTrackingSource storeTrackingSource) {
            mStoreTrackingSource = storeTrackingSource;
        }

        /**
         * The tracking source receives the owning store and the package name. A null result falls
         * back to the plain store URI.
         */
        public Uri uriFor(MapQuestApp app) {
            Uri trackingUri = mStoreTrackingSource.trackingUri(Store.this, app.packageName());
            if (trackingUri == null) {
                return Store.this.uriFor(app);
            } else {
                return trackingUri;
            }
        }
    }
}
