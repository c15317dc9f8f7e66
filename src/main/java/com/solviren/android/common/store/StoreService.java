/*
 * Picks the app store to link to. get() first looks for the store whose installer package matches
 * the installer of the running app. It keeps that store if the store is available or if no store
 * is available at all. Otherwise it picks the first available store in preference order, then the
 * first available store in enum order, and finally the first preferred store even though it is
 * unavailable, so get never returns null.
 */
package com.solviren.android.common.store;

import android.content.Context;

import com.solviren.android.commoncore.util.ParamUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StoreService {

    /**
     * The list order sets the priority, GOOGLE then AMAZON, and its first element is the
     * last-resort choice.
     */
    private static final List<Store> PREFERRED_STORES_IN_PREFERRED_ORDER;

    static {
        List<Store> stores = new ArrayList<>();
        stores.add(Store.GOOGLE);
        stores.add(Store.AMAZON);
        PREFERRED_STORES_IN_PREFERRED_ORDER = Collections.unmodifiableList(stores);
    }

    public static Store get(Context context) {
        Store chosenStore = installedFrom(context);
        List<Store> availableStores = getAvailableStores(context);
        // For example, if the app was installed from AMAZON and only GOOGLE is available, the
        // result is GOOGLE. If no store is available, AMAZON is kept.
        if (chosenStore == null || (!availableStores.contains(chosenStore) && !availableStores.isEmpty())) {
            chosenStore = pickAvailableStore(availableStores);
            if (chosenStore == null) {
                chosenStore = pickUnavailableStore();
            }
        }
        return chosenStore;
    }

    private static List<Store> getAvailableStores(Context context) {
        ParamUtil.validateParamNotNull(context);
        List<Store> apps = new ArrayList<>();
        for (Store store : Store.values()) {
            if (store.isAvailable(context)) {
                apps.add(store);
            }
        }
        return Collections.unmodifiableList(apps);
    }

    private static Store installedFrom(Context context) {
        Store chosenApp = null;
        // The installer name may be null, for example after a sideload. The comparison is called
        // on the store's own non-null name, so a null installer simply matches no store.
        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        for (Store candidate : Store.values()) {
            if (candidate.primaryInstallName().equals(installerPackageName)) {
                chosenApp = candidate;
                break;
            }
        }
        return chosenApp;
    }

    private static Store pickAvailableStore(List<Store> availableStores) {
        Store chosenStore = null;
        for (Store app : PREFERRED_STORES_IN_PREFERRED_ORDER) {
            if (availableStores.contains(app)) {
                chosenStore = app;
                break;
            }
        }

        // This fallback covers an available store that does not appear in the preference list.
        if (chosenStore == null && !availableStores.isEmpty()) {
            chosenStore = availableStores.get(0);
        }
        return chosenStore;
    }

    private static Store pickUnavailableStore() {
        return PREFERRED_STORES_IN_PREFERRED_ORDER.get(0);
    }
}
