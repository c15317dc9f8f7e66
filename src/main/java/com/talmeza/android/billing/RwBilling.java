/*
 * Coordinates Play subscription billing: querying owned subscriptions, launching a purchase, and
 * restoring an account from Play receipts. Each flow builds its own IabHelper from getPublicKey(),
 * starts setup, continues in setup and query callbacks, and ends in a fire*Callback method that
 * clears the matching static in-progress flag, disposes the helper and notifies the caller. Query
 * and restore results are cached in the static _products inventory, from which checkPlayInventory
 * fills the monthly and yearly price strings. Server sync goes through restoreFromReceipts and
 * syncPurchases, which compare Play purchases with the skus on RwApp.current.user and pass them to
 * account restore or upgrade tasks. All cached state and flags are static, so every RwBilling
 * instance shares them.
 */
package com.talmeza.android.billing;

import android.app.Activity;
import android.text.TextUtils;

import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.arch.RwPromise;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.data.RwTaskAcctRestore;
import com.talmeza.android.data.RwTaskAcctUpgrade;
import com.talmeza.android.model.RwPurchase;
import com.talmeza.android.model.RwUser;
import com.talmeza.android.utils.RwPrefUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Suppresses deprecation warnings, such as the one from the single-argument Resources.getColor
 * call in getAcctTypeColorId.
 */
@SuppressWarnings("deprecation")
public class RwBilling
{
    static    final String TAG              = "RwBilling";

    //---------------------------------------------------------------------------
    public static Inventory _products;
    /**
     * Display prices set by checkPlayInventory from the monthly and yearly discount SkuDetails;
     * they stay null until a loaded inventory contains those skus, and they keep their old value
     * when a later inventory lacks them.
     */
    public static String _priceMonthly;
    public static String _priceYearly;

    //---------------------------------------------------------------------------
    // unification of queries from purchasing/restoring from server/query from server/sync local

    public static boolean isQueryInProgress         = false;

    /**
     * Set when launchPurchaseFlow or launchRestore starts a flow, and cleared by
     * firePurchaseCallback or fireRestoreCallback; isQueryInProgress works the same way for
     * getPlayPurchases and fireQueryCallback.
     */
    public static boolean isPurchaseInProgress      = false;
    public static boolean isRestoreInProgress       = false;

    //---------------------------------------------------------------------------
    public static int getAcctTypeColorId()
    {
        // Non-pro accounts get white; pro accounts get light green when the server lists an
        // android.pro sku for the user, and light yellow otherwise.
        int rsrcId = R.color.white;

        if(RwPrefUtils.getIsPro())
        {
            if(hasServerPlayPurchase())
            {
                rsrcId = R.color.light_green;
            }
            else
            {
                rsrcId = R.color.light_yellow;
            }
        }

        return RwApp.current.getResources().getColor(rsrcId);
    }

    public static RwPurchase getActiveSub()
    {
        // Returns null when no user is loaded on RwApp.current.
        RwPurchase sub = null;

        if (RwApp.current.user != null)
        {
            sub = RwApp.current.user.activeSub;
        }

        return sub;
    }

    public static Purchase getMostRecentPurchase()
    {
        // Linear scan that keeps the purchase with the greatest purchase time; because the test is
        // a strict greater-than, ties keep the earlier entry, e.g. times 100, 300, 300 return the
        // first 300. Returns null when no inventory is cached or it holds no purchases.
        Purchase recent = null;

        if (_products != null)
        {
            List<Purchase> purchList = _products.getAllPurchases();

            if (purchList != null && purchList.size() > 0)
            {
                for (Purchase p : purchList)
                {
                    if (recent == null || p.getPurchaseTime() > recent.getPurchaseTime())
                    {
                        recent = p;
                    }
                }
            }
        }

        return recent;
    }

    public static String getPublicKey()
    {
        // The returned string is key1 followed by key2 with its characters in reverse order, and
        // it is passed to each IabHelper this class constructs.
        String key1 = "MIIBIj";
        String key2 = "BAQADIQm" +
                "wEA6xnZ7AsB9b59ry" +
                "HoFVYs5vtKIOhjhYw" +
                "/zmICQMKOczWQWn+F" +
                "YPMZx0L+JQjygm153C" +
                "TEVocfN8fDH5gC6ZHJ" +
                "OP/hmtgMt/8vceRr" +
                "389wII3Xar66U6ros2yX" +
                "XGx5LVvO7b1hWyxlL" +
                "CCzUVakpQkR4tPeRy8H" +
                "1b62IptbEjPrj9kVBTheF" +
                "0d0igy5/B+kXR4ecbUYO" +
                "7LctHJTYoIb22/rs6Hitb9jtnTsEnpBpgZq0aV" +
                "p/H+cJJOpevSwTj4gvRD" +
                "pdBEgiuRZtMvMZwsQ4v" +
                "3M7x9HMasHviMDHq5YvqCc" +
                "DCAs6sED8qkVsWKFLbOPV/c" +
                "voy5CSPrurbhJoJXCtAEQACKgCB" +
                "IIMA8QACOAAFEQAB0w9GikhqkgBNA";
        // StringBuffer.reverse flips the whole concatenated key2, so both the order of its pieces
        // and the characters inside each piece end up reversed.
        return key1 + new StringBuffer(key2).reverse().toString();
    }

    public static String getPurchaseText()
    {
        // An empty string results when an inventory is cached but holds no purchases; "none found"
        // appears only when no inventory is cached at all.
        String result = "";

        if (_products != null)
        {
            List<Purchase> products = _products.getAllPurchases();

            if (products != null)
            {
                for (Purchase p : products)
                {
                    result = result + p.toString();
                }
            }
        }
        else
        {
            result = result + "none found";
        }

        return result;
    }

    public static SkuDetails getSkuMonthly()
    {
        // Returns null when no inventory is cached or the lookup throws, since any exception from
        // getSkuDetails is swallowed.
        SkuDetails i = null;

        try
        {
            if (_products != null)
            {
                i = _products.getSkuDetails("android.pro.monthly.discount");
            }
        }
        catch (Exception e)
        {
        }

        return i;
    }

    public static SkuDetails getSkuYearly()
    {
        // Same lookup as getSkuMonthly for the yearly discount sku, with the same null results.
        SkuDetails i = null;

        try
        {
            if (_products != null)
            {
                i = _products.getSkuDetails("android.pro.yearly.discount");
            }
        }
        catch (Exception e)
        {
        }

        return i;
    }

    public static boolean hasProducts()
    {
        // True once a successful query or restore has stored an inventory in _products.
        return (_products != null);
    }

    public static boolean hasServerPlayPurchase()
    {
        // Uses the server-side sku list on the user, not Play; any sku starting with "android.pro"
        // counts, so both discount skus match. No user or a null list gives false.
        boolean hasSub = false;
        RwUser user = RwApp.current.user;

        if (user != null && user._skus != null)
        {
            for (String s : user._skus)
            {
                if (s.startsWith("android.pro"))
                {
                    hasSub = true;
                    break;
                }
            }
        }

        return hasSub;
    }

    public static boolean hasSubscription(String suppliedSub)
    {
        // Exact string match against the user's server-side skus; no user or a null list gives
        // false.
        boolean hasSub = false;
        RwUser user = RwApp.current.user;

        if (user != null && user._skus != null)
        {
            for (String s : user._skus)
            {
                if (s.equals(suppliedSub) == true)
                {
                    hasSub = true;
                    break;
                }
            }
        }

        return hasSub;
    }

    //---------------------------------------------------------------------------
    public static void checkPlayInventory(Inventory inventory)
    {
        // The payload check uses the inventory argument, but the price lookups below read the
        // static _products, so callers must assign _products before calling, as both callers here
        // do.
        checkPlayPayloadConsistency(inventory);

        SkuDetails i;

        i = getSkuMonthly();
        if (i != null)
        {
            _priceMonthly = i.getPrice();
        }

        i = getSkuYearly();
        if (i != null)
        {
            _priceYearly = i.getPrice();
        }
    }

    public static void checkPlayPayloadConsistency(Inventory inventory)
    {
        // The stored payload is read once before the loop, so every purchase is compared with the
        // value from before this call, while the preference ends up holding the last non-null
        // payload. E.g. stored A, purchases with A then B: the preference becomes B and one
        // mismatch is logged for B.
        String payload = RwPrefUtils.getDevPayload();
        List<Purchase> purchList = inventory.getAllPurchases();

        if (purchList != null)
        {
            for (Purchase p : purchList)
            {
                String mDeveloperPayload = p.getDeveloperPayload();

                if (mDeveloperPayload != null)
                {
                    RwPrefUtils.setDevPayload(mDeveloperPayload);

                    // With no prior payload stored, nothing is logged and the first payload found
                    // is simply saved.
                    if (payload != null && payload.equals(mDeveloperPayload) == false)
                    {
                        RwLog.log("RwBilling",
                                String.format(Locale.US, "Payload MISMATCH: prior: %1$s current: %2$s", payload, mDeveloperPayload), 1);
                    }
                }
            }
        }
    }

    //---------------------------------------------------------------------------
    private void onSetupForPurchase
            (final IabHelper.OnPlayPurchaseFinished purchCallback,
             final IabHelper h,
             final Activity activity, final String sku,
             IabResult setupResult)
    {
        // launch purchase after setup success
        if (setupResult.isSuccess())
        {
            try
            {
                // The user id string becomes the purchase's developer payload; restoreFromReceipts
                // later parses that payload back into a UUID and syncPurchases compares it with
                // this same id.
                UUID uid = RwPrefUtils.getUserId();

                IabHelper.OnIabPurchaseFinishedListener listener = new IabHelper.OnIabPurchaseFinishedListener()
                {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase info)
                    {
                        onPurchaseFinished(purchCallback, h, result, info);
                    }
                };

                // retain callback and helper for the async purchase
                RwApp.current.purchCallback = purchCallback;
                // firePurchaseCallback sets iabHelperPurchase back to null once the purchase ends.
                RwApp.current.iabHelperPurchase = h;

                // When the helper is already running an async operation, only a log entry is
                // written and neither the listener nor the purchase callback runs.
                if (h.mAsyncInProgress == false)
                {
                    // "subs" selects the subscription item type, 10001 is passed as the request
                    // code, and the result arrives in onPurchaseFinished through the listener.
                    h.launchPurchaseFlow(activity, sku, "subs", 10001, listener, uid.toString());
                }
                else
                {
                    RwLog.log(TAG, "Purchase in progress", 1);
                }
            }
            catch (Exception e)
            {
                // A throw while launching resets the flag and reports failure with code 0, and
                // firePurchaseCallback disposes the helper.
                isPurchaseInProgress = false;

                RwLog.log("RwBilling.launchPurchaseFlow",
                        "launchPurchaseFlow failed: " + sku,
                        e, 0);

                firePurchaseCallback(purchCallback, false, 0, h);
            }
        }
        else
        {
            // Failed setup takes the same failure path as a launch exception: code 0, flag cleared
            // and helper disposed.
            isPurchaseInProgress = false;

            RwLog.log("RwBilling.launchPurchaseFlow",
                    "setup not OK: " + setupResult.toString(),
                    0);

            firePurchaseCallback(purchCallback, false, 0, h);
        }
    }

    private void onSetupForRestore
            (final IabHelper h,
             final IabHelper.OnPlayRestoreFinished restCallback,
             IabResult result)
    {
        // on successful setup
        if (result.isSuccess())
        {
            // Restore requires subscription support; without it the flow ends with code 500.
            if (h.mSubscriptionsSupported)
            {
                try
                {
                    // query Play for current receipts
                    IabHelper.QueryInventoryFinishedListener listener
                            = new IabHelper.QueryInventoryFinishedListener()
                    {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                        {
                            onQueryInventoryForRestore(restCallback, h, result, inventory);
                        }
                    };

                    List<String> skuList = new ArrayList<>();
                    skuList.add("android.pro.monthly.discount");
                    skuList.add("android.pro.yearly.discount");

                    // The true argument asks for sku details as well as owned purchases for the
                    // two discount skus; the result arrives in onQueryInventoryForRestore.
                    h.queryInventoryAsync(true, skuList, listener);
                }
                catch (Exception e)
                {
                    // Every failure before a server call reports code 500 through
                    // fireRestoreCallback, which also disposes h.
                    fireRestoreCallback(restCallback, false, null, 500, "queryInventoryForRestore FAILED", 0, e, h);
                }
            }
            else
            {
                fireRestoreCallback(restCallback, false, null, 500, "mSubscriptionsSupported == false", 1, h);
            }
        }
        else
        {
            fireRestoreCallback(restCallback, false, null, 500, "setupResult not OK: " + result.toString(), 1, h);
        }
    }

    //---------------------------------------------------------------------------
    // purchase-----------------------------------------------------------------
    private void onPurchaseFinished(IabHelper.OnPlayPurchaseFinished purchCallback, IabHelper helper, IabResult result, Purchase info)
    {
        isPurchaseInProgress = false;
        // Forwards Play's success flag and response code; firePurchaseCallback then disposes the
        // helper before notifying.
        firePurchaseCallback(purchCallback, result.isSuccess(), result.getResponse(), helper);
    }

    private void firePurchaseCallback(IabHelper.OnPlayPurchaseFinished purchCallback, boolean isSuccess, int responseCode, IabHelper helper)
    {
        // The flag and the retained helper reference are cleared before the caller is notified, so
        // a purchase started from inside the callback is not rejected as already in progress.
        isPurchaseInProgress = false;
        RwApp.current.iabHelperPurchase = null;
        if (helper != null) helper.dispose();

        if (purchCallback != null)
        {
            purchCallback.onPlayPurchaseFinished(isSuccess, responseCode);
        }
    }

    //---------------------------------------------------------------------------
    // query--------------------------------------------------------------------
    private void fireQueryCallback(
            IabHelper.OnQueryPurchasesFinished queryFinished,
            boolean isFinished,
            boolean isUpgraded,
            IabHelper helper)
    {
        // queryFinished is called unconditionally, so every caller must pass a non-null listener;
        // the helper is disposed only after the callback returns.
        isQueryInProgress = false;
        queryFinished.queryPurchaseFinished(isFinished, isUpgraded);
        if (helper != null) helper.dispose();
    }

    //---------------------------------------------------------------------------
    // restore following query---------------------------------------------------
    private void onRestoreFromReceipts(
            final IabHelper.OnPlayRestoreFinished restCallback,
            IabHelper helper,
            boolean isRestored,
            RwUser rwUser,
            int serverHttpcode)
    {
        // Passes the server's success flag, user and HTTP code straight through; the log message
        // records isRestored.
        fireRestoreCallback(restCallback, isRestored, rwUser, serverHttpcode,
                "restoreFromReceipts isRestored: " + isRestored,
                1, helper);
    }
    
    private void onQueryInventoryForRestore(
            final IabHelper.OnPlayRestoreFinished restCallback,
            final IabHelper h,
            IabResult result, Inventory inventory)
    {
        // receipts found
        if (result.isSuccess())
        {
            // An empty or null purchase list is treated as nothing to restore rather than as a
            // failure.
            List<Purchase> purchList = inventory.getAllPurchases();

            // has purchases
            if (purchList != null && purchList.size() > 0)
            {
                // queried products found
                _products = inventory;
                // _products is assigned first because checkPlayInventory and restoreFromReceipts
                // read the static field rather than this inventory argument.
                checkPlayInventory(inventory);

                // extract receipt info and sync with server
                RwBilling.restoreFromReceipts(
                        (boolean isSuccess, RwUser rwUser, int httpCode)
                                -> onRestoreFromReceipts(restCallback, h, isSuccess, rwUser, httpCode));
            }
            // ZERO purchases
            else
            {
                // Code 400 separates "no receipts to restore" from the 500 codes used for setup
                // and query failures.
                fireRestoreCallback(restCallback, false, null, 400, "onQueryInventoryFinished ZERO purchases", 2, h);
            }
        }
        // receipt query failed
        else
        {
            fireRestoreCallback(restCallback, false, null, 500, "onQueryInventoryFinished isSuccess == false", 1, h);
        }
    }

    //---------------------------------------------------------------------------
    public static void logPlayResult(IabResult result, Inventory inventory)
    {
        // The inventory may be null after a failed query, in which case only the result text is
        // logged.
        String skuDetails = "";
        if(inventory != null && inventory.mSkuMap != null)
        {
            for (SkuDetails s : inventory.mSkuMap.values())
            {
                skuDetails += s.toString();
            }
        }

        RwLog.log("RwBilling", String.format(Locale.US, "logPlayResult  %1$s \n%2$s", result.toString(), skuDetails), 1);
    }

    //---------------------------------------------------------------------------
    public static void restoreFromReceipts(final IabHelper.OnRestoreFinished callback)
    {
        // Only the most recent purchase by purchase time is sent to the server. With no cached
        // inventory the callback gets 400; an exception gives 500.
        if (_products != null)
        {
            try
            {
                Purchase recent = getMostRecentPurchase();

                if (recent != null)
                {
                    String productId = recent.getSku();
                    String token     = recent.getToken();
                    String devPayload = recent.getDeveloperPayload();

                    if (devPayload != null)
                    {
                        // The payload is parsed as the UUID written at purchase time; a payload
                        // that is not a UUID string makes UUID.fromString throw, which the catch
                        // below turns into a 500 result.
                        RwTaskAcctRestore.restoreAsync(token, productId, UUID.fromString(devPayload),
                                (boolean isSuccess, RwUser rwUser, int code)
                                        -> callback.onComplete(isSuccess, rwUser, code));
                    }
                    else
                    {
                        RwLog.log("RwBilling", "UID is empty", 1);
                    }
                }
            }
            catch (Exception e)
            {
                RwLog.log("RwBilling.restoreFromReceipts", "restoreFromReceipts", e, 1);

                if (callback != null)
                {
                    callback.onComplete(false, null, 500);
                }
            }
        }
        else if (callback != null)
        {
            callback.onComplete(false, null, 400);
        }
    }

    public static void setSubscription(String sub)
    {
        try
        {
            // hasSubscription keeps the sku list free of duplicates; without a loaded user nothing
            // changes, and any exception is ignored.
            if (RwBilling.hasSubscription(sub) == false)
            {
                RwUser user = RwApp.current.user;

                if (user != null)
                {
                    if (user._skus == null)
                    {
                        user._skus = new ArrayList<>();
                    }

                    user._skus.add(sub);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    public static void syncPurchases(final IabHelper.OnSyncFinished syncCallback)
    {
        // Records whether an upgrade call was started; if none was, the callback fires once at the
        // end, synchronously, with isUpgraded false.
        boolean pendingSyncApiCall = false;

        if(RwApp.current.user != null && _products != null)
        {
            try
            {
                // if login purchase exists, no sync required
                if (hasServerPlayPurchase())
                {
                    // but will invalid play purchases exist?
                    if(_products.getAllPurchases() == null)
                    {
                        // Only logged: a server-side pro sku means no upgrade call is made,
                        // whatever Play reports.
                        RwLog.log("RwBilling.syncPurchases", "Server Purchase /wo Play Purchase", 1);
                    }
                }
                // else api call if valid play purchase found locally
                else
                {
                    UUID uid = RwPrefUtils.getUserId();

                    // Without a stored user id no purchase can be matched, so the callback falls
                    // through to the final no-upgrade report.
                    if (uid != null)
                    {
                        List<Purchase> purchList = _products.getAllPurchases();

                        if (purchList != null)
                        {
                            for (Purchase p : purchList)
                            {
                                boolean isMissing = false;
                                // The defaults mean a purchase with an empty payload is logged as
                                // a mismatch; only a payload equal to the current user id marks it
                                // as missing from the server.
                                boolean isMismatch = true;

                                // Orders the user reports as cancelled are skipped entirely,
                                // neither synced nor logged.
                                if (RwApp.current.user.isCancelled(p.getOrderId()) == false)
                                {
                                    if (TextUtils.isEmpty(p.mDeveloperPayload) == false)
                                    {
                                        if (p.mDeveloperPayload != null)
                                        {
                                            // no api call on invalid payload
                                            if (uid.equals(UUID.fromString(p.mDeveloperPayload)))
                                            {
                                                isMissing = true;
                                                isMismatch = false;
                                            }
                                        }
                                        else
                                        {
                                            isMismatch = false; // unsure. just log
                                            RwLog.log("RwBilling.syncPurchases", "p.mDeveloperPayload is null " + p.toString(), 1);
                                        }
                                    }

                                    // call api with meaningful purchase
                                    if (isMissing)
                                    {
                                        // Set before the async call so the final check does not
                                        // fire a second, premature no-upgrade callback.
                                        pendingSyncApiCall = true;
                                        RwLog.log("RwBilling.syncPurchases", "Missing: " + p.toString(), 1);

                                        // Sends the purchase's sku, order id and token to the
                                        // server; each matching purchase starts its own call, and
                                        // each completion invokes the callback with isUpgraded
                                        // equal to that call's success.
                                        RwTaskAcctUpgrade.updgradeAsync
                                                (
                                                        RwApp.current,
                                                        p.getSku(),
                                                        p.getOrderId(),
                                                        p.getToken(),
                                                        new RwPromise()
                                                        {
                                                            @Override
                                                            public void onComplete(boolean isSuccess, int code)
                                                            {
                                                                if (syncCallback != null)
                                                                {
                                                                    syncCallback.onUpgraded(true, isSuccess);
                                                                }
                                                            }
                                                        }
                                                );
                                    }
                                    // invalid purchase
                                    else if (isMismatch)
                                    {
                                        RwLog.log("RwBilling.syncPurchases", "Payload Mismatch: " + p.toString(), 1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                RwLog.log("RwBilling.syncPurchases", "syncPurchases", e, 1);
            }
        }

        // Also reached when there is no user, no cached inventory, or an exception occurred before
        // any upgrade call started.
        if (pendingSyncApiCall == false && syncCallback != null)
        {
            syncCallback.onUpgraded(true, false);
        }
    }

    //---------------------------------------------------------------------------
    public void getPlayPurchases(final IabHelper.OnQueryPurchasesFinished queryFinished)
    {
        // A cached inventory answers at once as finished without contacting Play; a query already
        // running answers as not finished.
        if (_products == null)
        {
            if (isQueryInProgress == false)
            {
                isQueryInProgress = true;

                try
                {
                    // A new helper per query; each outcome below hands it to fireQueryCallback,
                    // which disposes it.
                    final IabHelper qHelper = new IabHelper(getPublicKey());

                    final IabHelper.OnIabSetupFinishedListener finishedSetup = new IabHelper.OnIabSetupFinishedListener()
                    {
                        // start play setup
                        @Override
                        public void onIabSetupFinished(IabResult result)
                        {
                            if (result.isSuccess())
                            {
                                // if iab good so far
                                try
                                {
                                    // query purchased subscriptions
                                    if (qHelper.mSubscriptionsSupported)
                                    {
                                        final IabHelper.QueryInventoryFinishedListener finishedQuery
                                            = new IabHelper.QueryInventoryFinishedListener()
                                        {
                                            // receipts found
                                            @Override
                                            public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                                            {
                                                // query succeeded. set state/assign gui
                                                if (result.isSuccess())
                                                {
                                                    // The inventory is cached before syncing, and
                                                    // fireQueryCallback runs only from the sync
                                                    // callback, so isQueryInProgress stays set until
                                                    // syncPurchases reports back.
                                                    _products = inventory;
                                                    checkPlayInventory(inventory);

                                                    // call server if needed
                                                    RwBilling.syncPurchases(
                                                            (boolean isSuccess, boolean isUpgraded)
                                                            -> {
                                                                RwLog.log("RwBilling",
                                                                        "syncPurchases isSuccess:" + isSuccess + ", isUpgraded:" + isUpgraded, 1);

                                                                // isUpgraded comes from the server sync, so it is
                                                                // true only when an upgrade call for a matching
                                                                // purchase succeeded.
                                                                fireQueryCallback(queryFinished, true, isUpgraded, qHelper);
                                                            });
                                                }
                                                // query failed
                                                else
                                                {
                                                    // The failed result and any sku details are logged
                                                    // before the query is reported as not finished.
                                                    logPlayResult(result, inventory);
                                                    fireQueryCallback(queryFinished, false, false, qHelper);
                                                }
                                            }
                                        };

                                        // build play query
                                        List<String> skuList = new ArrayList<>();
                                        // The same two discount skus are queried in
                                        // onSetupForRestore.
                                        skuList.add("android.pro.monthly.discount");
                                        skuList.add("android.pro.yearly.discount");

                                        // subscription query --async
                                        qHelper.queryInventoryAsync(true, skuList, finishedQuery);
                                    }
                                    // subscriptions not supported
                                    else
                                    {
                                        RwLog.log("RwBilling.getPlayPurchases", "mSubscriptionsSupported == false", 1);
                                        fireQueryCallback(queryFinished, false, false, qHelper);
                                    }
                                }
                                // queryInventory failed
                                catch (Exception e)
                                {
                                    RwLog.log("RwBilling.getPlayPurchases",
                                            "queryInventory FAILED: " + result.toString(),
                                            e, 1);

                                    fireQueryCallback(queryFinished, false, false, qHelper);
                                }
                            }
                            // setup not OK
                            else
                            {
                                RwLog.log("RwBilling.getPlayPurchases", "setup != OK: " + result.toString(), 1);
                                fireQueryCallback(queryFinished, false, false, qHelper);
                            }
                        }
                    };

                    // start iab setup
                    qHelper.startSetup(finishedSetup);
                }
                catch (Exception e)
                {
                    RwLog.log("RwBilling.getPlayPurchases", "setup failed", e, 1);
                    // Passes null because the helper is not in scope here, so no helper is
                    // disposed on this path.
                    fireQueryCallback(queryFinished, false, false, null);
                }
            }
            // query in progress
            else
            {
                // A concurrent caller gets an immediate not-finished answer instead of joining the
                // running query.
                fireQueryCallback(queryFinished, false, false, null);
            }
        }
        // products exist
        else
        {
            // isUpgraded is false because no sync runs when an inventory is already cached.
            fireQueryCallback(queryFinished, true, false, null);
        }
    }

    //---------------------------------------------------------------------------
    public void launchPurchaseFlow(final Activity activity, final String sku, final IabHelper.OnPlayPurchaseFinished purchCallback)
    {
        RwLog.log("RwBilling.launchPurchaseFlow", "sku: " + sku, 2);

        try
        {
            if (isPurchaseInProgress == false)
            {
                // The flag is set before the asynchronous setup, so a second call during setup
                // takes the already-WIP branch.
                isPurchaseInProgress = true;

                // launch purchase after setup
                RwApp.current.iabHelperPurchase = null;
                final IabHelper h = new IabHelper(getPublicKey());
                // Setup runs asynchronously; the purchase continues in onSetupForPurchase with the
                // same helper, activity and sku.
                h.startSetup((IabResult setupResult)
                        -> onSetupForPurchase(purchCallback, h, activity, sku, setupResult));
            }
            // purchase in progress
            else
            {
                isPurchaseInProgress = false;

                // A rejected call is answered at once with failure and code 0; null means there is
                // no helper to dispose.
                RwLog.log("RwBilling.launchPurchaseFlow", "already WIP ", 1);
                firePurchaseCallback(purchCallback, false, 0, null);
            }
        }
        catch (Exception e)
        {
            // Reached when constructing the helper or starting its setup throws; failure is
            // reported with code 0.
            isPurchaseInProgress = false;

            RwLog.log("RwBilling.launchPurchaseFlow",
                    "setup failed: " + sku,
                    e, 0);

            firePurchaseCallback(purchCallback, false, 0, null);
        }

    }

    //---------------------------------------------------------------------------
    // restore -----------------------------------------------------------------
    public void launchRestore(final IabHelper.OnPlayRestoreFinished restCallback)
    {
        if (isRestoreInProgress == false)
        {
            // Set before setup and cleared by every fireRestoreCallback path, including the later
            // server result.
            isRestoreInProgress = true;

            // launch restore after setup
            try
            {
                final IabHelper h = new IabHelper(getPublicKey());
                // Setup runs asynchronously and continues in onSetupForRestore with the same
                // helper.
                h.startSetup((IabResult result)
                        -> onSetupForRestore(h, restCallback, result));
            }
            catch (Exception e)
            {
                // Uses the overload that also logs the exception; null because no usable helper is
                // available to dispose.
                fireRestoreCallback(restCallback, false, null, 500, "setup failed", 0, e, null);
            }
        }
        else
        {
            // A second restore while one runs is answered at once with failure and code 500.
            fireRestoreCallback(restCallback, false, null, 500, "already WIP", 1, null);
        }
    }

    void fireRestoreCallback(IabHelper.OnPlayRestoreFinished restCallback, boolean isSuccess, RwUser rwUser, int code, String code_text, int level, IabHelper helper)
    {
        // Clears the flag before notifying so the callback can start another restore; restCallback
        // must be non-null, and the helper is disposed after it returns.
        isRestoreInProgress = false;

        RwLog.log("RwBilling.launchRestore", code_text, level);
        restCallback.onComplete(isSuccess, rwUser, code);
        if (helper != null)
        {
            helper.dispose();
        }
    }

    void fireRestoreCallback(IabHelper.OnPlayRestoreFinished restCallback, boolean isSuccess, RwUser rwUser, int code, String code_text, int level, Exception e, IabHelper helper)
    {
        // Same as the overload above, but the exception is written to the log along with the
        // message.
        isRestoreInProgress = false;

        RwLog.log("RwBilling.launchRestore", code_text, e, level);
        restCallback.onComplete(isSuccess, rwUser, code);
        if (helper != null)
        {
            helper.dispose();
        }
    }
}
