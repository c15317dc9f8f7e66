// Stand-in for the Google Play Store's billing service on this device (not the real service): the
// billing library's client as the app and RevenueCat use it, answered in memory. The connection
// succeeds; the store sells the two subscriptions the app asks for, at a price; the user owns
// nothing, and the purchase sheet ends unpaid (the user backs out). Only a test's own call
// (payNextPurchase) makes the next sheet end with a purchase. ShadowBillingClientBuilder hands this
// client to every BillingClient.newBuilder(...).build() (registered in robolectric.properties).
package stubs;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayStoreStub extends BillingClient {

    /** The store's catalogue: product id, base plan, price in micros, shown price, billing period. */
    private static final Object[][] CATALOGUE = {
        {"android.pro.monthly.discount", "monthly", 4_990_000L, "$4.99", "P1M"},
        {"android.pro.yearly.discount", "yearly", 39_990_000L, "$39.99", "P1Y"},
    };

    /** What the device's store account owns, per device (a new Application is a new device). */
    private static Application device;
    /**
     * Ownership lasts only while the same Application lives, and a bought subscription here never
     * renews, lapses or gets cancelled, whereas a real Play subscription stays with the store
     * account and ends when it lapses.
     */
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static boolean payNext;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int state = ConnectionState.DISCONNECTED;

    PlayStoreStub(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** A test's own call: the user completes the next purchase sheet and pays. */
    public static synchronized void payNextPurchase() {
        thisDevice();
        payNext = true;
    }

    private static synchronized void thisDevice() {
        if (device != RuntimeEnvironment.getApplication()) {
            device = RuntimeEnvironment.getApplication();
            owned.clear();
            payNext = false;
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult ok() {
        return result(BillingResponseCode.OK, "");
    }

    private BillingResult notConnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected to the store");
    }

    private static ProductDetails details(Object[] p) {
        try {
            JSONObject phase = new JSONObject().put("priceAmountMicros", p[2]).put("priceCurrencyCode", "USD")
                .put("formattedPrice", p[3]).put("billingPeriod", p[4]).put("recurrenceMode", 1).put("billingCycleCount", 0);
            JSONObject plan = new JSONObject().put("basePlanId", p[1]).put("offerIdToken", p[0] + ":" + p[1])
                .put("offerTags", new JSONArray()).put("pricingPhases", new JSONArray().put(phase));
            JSONObject json = new JSONObject().put("productId", p[0]).put("type", ProductType.SUBS)
                .put("title", "Pro " + p[1]).put("name", "Pro " + p[1]).put("description", "Pro, billed " + p[1])
                .put("packageName", RuntimeEnvironment.getApplication().getPackageName())
                .put("subscriptionOfferDetails", new JSONArray().put(plan));
            return fromJson(ProductDetails.class, json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The library builds its answers only from the store's JSON, with package-private constructors. */
    private static <T> T fromJson(Class<T> type, JSONObject json) {
        try {
            Constructor<T> c = type.getDeclaredConstructor(String.class);
            c.setAccessible(true);
            return c.newInstance(json.toString());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase purchase(JSONObject json) {
        try {
            // The signature passed is empty, unlike a real Play purchase, which carries a
            // signature from the store.
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getConnectionState() {
        return state;
    }

    @Override
    public boolean isReady() {
        return state == ConnectionState.CONNECTED;
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        // The connection always succeeds at once and answers OK on the main looper; the real
        // client binds to the Play Store service, passes through CONNECTING, and can answer
        // BILLING_UNAVAILABLE.
        state = ConnectionState.CONNECTED;
        main.post(() -> stateListener.onBillingSetupFinished(ok()));
    }

    @Override
    public void endConnection() {
        state = ConnectionState.CLOSED;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        if (!isReady()) return notConnected();
        // Every other feature gets FEATURE_NOT_SUPPORTED here, whereas the real client answers
        // each feature from what the installed Play Store offers.
        return FeatureType.PRODUCT_DETAILS.equals(feature) || FeatureType.SUBSCRIPTIONS.equals(feature)
            ? ok() : result(BillingResponseCode.FEATURE_NOT_SUPPORTED, feature + " is not offered by this store");
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        if (!isReady()) {
            main.post(() -> l.onProductDetailsResponse(notConnected(), new ArrayList<>()));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        // billing 7.1.1 keeps the asked-for products behind its obfuscated accessors: zza() the list,
        // and on each product zza() its id, zzb() its type
        for (Object item : params.zza()) {
            QueryProductDetailsParams.Product asked = (QueryProductDetailsParams.Product) item;
            for (Object[] p : CATALOGUE)
                if (p[0].equals(asked.zza()) && ProductType.SUBS.equals(asked.zzb())) found.add(details(p));
        }
        main.post(() -> l.onProductDetailsResponse(ok(), found));
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        queryPurchasesAsync(params.zza(), l); // zza(): the product type asked for
    }

    @Override
    public void queryPurchasesAsync(String productType, PurchasesResponseListener l) {
        if (!isReady()) {
            main.post(() -> l.onQueryPurchasesResponse(notConnected(), new ArrayList<>()));
            return;
        }
        List<Purchase> list = new ArrayList<>();
        synchronized (PlayStoreStub.class) {
            thisDevice();
            if (ProductType.SUBS.equals(productType))
                for (JSONObject p : owned.values()) list.add(purchase(p));
        }
        main.post(() -> l.onQueryPurchasesResponse(ok(), list));
    }

    /** The purchase sheet: the user backs out, unless a test's own call said to pay. */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) return notConnected();
        List<BillingFlowParams.ProductDetailsParams> items = params.zzh(); // zzh(): the products to buy
        if (items.isEmpty()) return result(BillingResponseCode.DEVELOPER_ERROR, "nothing to buy");
        String productId = items.get(0).zza().getProductId(); // zza(): the item's ProductDetails
        List<Purchase> bought = null;
        synchronized (PlayStoreStub.class) {
            thisDevice();
            // No purchase screen is shown, and the activity is used only for its package name;
            // without payNextPurchase the listener always gets USER_CANCELED, which the real store
            // sends only when the user backs out.
            if (payNext) {
                payNext = false;
                if (owned.containsKey(productId)) {
                    main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, "already owned"), null));
                    return ok();
                }
                try {
                    JSONObject p = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                        .put("packageName", activity.getPackageName()).put("productId", productId)
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("purchaseToken", UUID.randomUUID().toString()).put("quantity", 1)
                        .put("autoRenewing", true).put("acknowledged", false);
                    owned.put(productId, p);
                    bought = new ArrayList<>();
                    bought.add(purchase(p));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        List<Purchase> updated = bought;
        main.post(() -> listener.onPurchasesUpdated(updated != null ? ok()
            : result(BillingResponseCode.USER_CANCELED, "the user backed out"), updated));
        return ok();
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        // This answers even when not connected, where the real client reports
        // SERVICE_DISCONNECTED.
        BillingResult r = result(BillingResponseCode.ITEM_NOT_OWNED, "no such purchase");
        synchronized (PlayStoreStub.class) {
            thisDevice();
            for (JSONObject p : owned.values())
                if (params.getPurchaseToken().equals(p.optString("purchaseToken"))) {
                    try {
                        p.put("acknowledged", true);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    r = ok();
                }
        }
        BillingResult answer = r;
        main.post(() -> l.onAcknowledgePurchaseResponse(answer));
    }

    /** The store account's country, the one its prices are in. */
    @Override
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener l) {
        if (!isReady()) {
            main.post(() -> l.onBillingConfigResponse(notConnected(), null));
            return;
        }
        try {
            // The country is always US here, whatever the account, while the real store answers
            // with the account's own country.
            BillingConfig config = fromJson(BillingConfig.class, new JSONObject().put("countryCode", "US"));
            main.post(() -> l.onBillingConfigResponse(ok(), config));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The store has no message (such as a declined payment) for the user. */
    @Override
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener l) {
        if (!isReady()) return notConnected();
        // The real store can instead show a message and answer SUBSCRIPTION_STATUS_UPDATED.
        main.post(() -> l.onInAppMessageResponse(new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED, null)));
        return ok();
    }

    // ---- what this store does not offer (subscriptions only, no alternative billing)

    private static BillingResult notOffered() {
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "not offered by this store");
    }


    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        // Consuming is always refused here, while the real client consumes one-time purchases.
        main.post(() -> l.onConsumeResponse(notOffered(), params.getPurchaseToken()));
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        main.post(() -> l.onSkuDetailsResponse(notOffered(), null));
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener l) {
        // Purchase history is refused too, where the real client returns the account's past
        // purchases.
        main.post(() -> l.onPurchaseHistoryResponse(notOffered(), null));
    }

    @Override
    public void queryPurchaseHistoryAsync(String productType, PurchaseHistoryResponseListener l) {
        main.post(() -> l.onPurchaseHistoryResponse(notOffered(), null));
    }

    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity activity, AlternativeBillingOnlyInformationDialogListener l) {
        return notOffered();
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(Activity activity, ExternalOfferInformationDialogListener l) {
        return notOffered();
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) {
        main.post(() -> l.onAlternativeBillingOnlyTokenResponse(notOffered(), null));
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) {
        main.post(() -> l.onExternalOfferReportingDetailsResponse(notOffered(), null));
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) {
        main.post(() -> l.onAlternativeBillingOnlyAvailabilityResponse(notOffered()));
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) {
        main.post(() -> l.onExternalOfferAvailabilityResponse(notOffered()));
    }
}
