/*
 * Connects to Google Play Billing as a process-wide singleton. It fetches details for two fixed
 * subscription products, launches the purchase flow, restores existing subscriptions, reports
 * purchases to the app backend and acknowledges them with Play. getInstance registers the instance
 * with the process lifecycle, whose ON_CREATE builds the BillingClient and starts the connection;
 * a successful setup then triggers the product query that fills productsWithDetails. Purchase
 * results from both launchBillingFlow and launchRestore arrive in
 * handlePlayStorePurchasesResponse. That method uses refreshAttemptInProgress to route them either
 * to the restore path (reported to restoreCallback) or to the upgrade path (reported to
 * purchCallback). The companion's purchases, offerings and current product id are shared by both
 * paths and by callers that read subscription status.
 */
package com.talmeza.android.billingNew

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetailsParams
import com.solviren.android.common.tracking.EventPublicationService
import com.solviren.android.common.tracking.TrackingEvent
import com.solviren.android.commoncore.log.L
import com.talmeza.android.R
import com.talmeza.android.RwApp
import com.talmeza.android.data.RwLog
import com.talmeza.android.data.RwTaskAcctRestore
import com.talmeza.android.data.RwUserInfo
import com.talmeza.android.model.RwPurchase
import com.talmeza.android.model.RwUser
import com.talmeza.android.network.ApiHelper
import com.talmeza.android.network.RequestErrorInfo
import com.talmeza.android.network.Resource
import com.talmeza.android.network.Success
import com.talmeza.android.tracking.RwEventData
import com.talmeza.android.utils.RwPrefUtils
import java.util.Locale

/**
 * This class is a LifecycleObserver, add via ProcessLifecycleOwner.get().getLifecycle().addObserver
 * Establishes a BillingClient
 * Queries SKU details of approved products (subscriptions usually)
 * Queries current purchases
 * Launches Play Store purchase flow
 * Delivers Purchases to Android backend
 * Acknowledges purchases with Play Store
 */

class RwBillingNew private constructor(private val app: Application) : LifecycleObserver,
    PurchasesUpdatedListener, BillingClientStateListener {

    companion object {
        const val TAG = "RwBillingNew"

        /**
         * Volatile so the unsynchronized first read in getInstance sees an instance fully
         * published by another thread.
         */
        @Volatile
        private var instance: RwBillingNew? = null


        /**
         * False until a product query has returned both required subscriptions, because
         * checkForAvailableProducts only assigns a map that holds both.
         */
        fun hasProducts() = productsWithDetails.isNotEmpty()

        // also adopts the first server-side Play SKU as the current product when none is set
        fun hasServerPlayPurchase() = RwApp.current.user?._skus?.any { sku ->
                sku.startsWith("android.pro").also {
                    if (it &&
                        currentProductId.isEmpty()) {
                        currentProductId = sku
                    }
                }
            } ?: false


        /**
         * Assigned only by storeAndAcknowledgeValidPurchases; reading it before then throws, which
         * is why arePurchasesReady checks isInitialized first.
         */
        lateinit var purchases: List<Purchase>

        fun arePurchasesReady(): Boolean = this::purchases.isInitialized && purchases.isNotEmpty()


        /**
         * Replaced as a whole, never merged, and only when a fetch returns exactly the two
         * required products; a rejected fetch keeps the previous map, initially empty.
         */
        var productsWithDetails = mapOf<String, ProductOffering>()


        /**
         * Null until productsWithDetails has been filled by a successful fetch.
         */
        val monthlyProductOffering: ProductOffering? get() {
            return productsWithDetails["android.pro.monthly.discount"]
        }
        val yearlyProductOffering: ProductOffering? get() {
            return productsWithDetails["android.pro.yearly.discount"]
        }

        val activeSub: RwPurchase? get() {
            return RwApp.current.user?.activeSub
        }


        /**
         * Concatenates the toString of every stored purchase with no separator, or gives "none
         * found" when purchases are unset or empty.
         */
        val purchaseText: String get() {
            var text = ""

            if(arePurchasesReady()) {
                for(i in purchases.indices) {
                    text += purchases[i].toString()
                }
            } else {
                text = "none found"
            }

            return text
        }

        /**
         * Picks light green for a pro user whose server data holds an "android.pro" SKU, light
         * yellow for a pro user without one, and white for everyone else. Calling
         * hasServerPlayPurchase here can also set currentProductId as a side effect.
         */
        fun getAcctTypeColorId(): Int {
            val id = if (RwPrefUtils.getIsPro()) {
                if (hasServerPlayPurchase()) R.color.light_green else R.color.light_yellow
            } else {
                R.color.white
            }

            return RwApp.current.let {
                ContextCompat.getColor(it, id)
            }
        }

        /**
         * Set by launchBillingFlow, or by hasServerPlayPurchase when still empty; read as the SKU
         * sent to the backend for upgrades and restores.
         */
        private var currentProductId: String = ""


        /**
         * Double-checked locking creates at most one instance. Adding it as an observer makes the
         * lifecycle bring it up to the current state, which delivers ON_CREATE so billingClient is
         * built before any other member uses it.
         */
        fun getInstance(app: Application): RwBillingNew = instance ?: synchronized(this) {
            instance ?: RwBillingNew(app).also {
                instance = it

                ProcessLifecycleOwner.get().lifecycle.addObserver(it)
            }
        }

        /**
         * True from the start of checkForAvailableProducts until either its success or its failure
         * callback runs.
         */
        var fetchingProductsInProgress = false


        /**
         * Each non-empty developer payload overwrites the stored one, so the last non-empty
         * payload wins. Mismatches are checked against the value read before the loop, not against
         * the one just written: with a prior value "A" and purchases carrying "A" then "B", only
         * "B" is logged.
         */
        fun recordPurchasePayload() {
            val payloadPrior = RwPrefUtils.getDevPayload()

            if (arePurchasesReady()) {
                purchases.forEach { purchase ->
                    val payload = purchase.developerPayload

                    if (payload.isNotEmpty()) {
                        RwPrefUtils.setDevPayload(payload)

                        if (payloadPrior != null &&
                            payloadPrior.isNotEmpty() &&
                            payloadPrior != payload) {
                            val message = java.lang.String.format(
                                Locale.US,
                                "Payload MISMATCH: prior: %1\$s current: %2\$s",
                                payloadPrior,
                                payload)

                            RwLog.log(TAG, message, 1)
                        }
                    }
                }
            }
        }

        /**
         * @return Whether the user owns the given product.
         * This checks the server results, i.e., what the user actually own according to our data
         */
        fun hasSubscription(skuIn: String) = RwApp.current.user?._skus?.any { sku ->
            sku == skuIn
        } ?: false

        /**
         * Adds the SKU to the current user's list only when it is absent, creating the list if it
         * is null; does nothing when there is no user.
         */
        fun setSubscription(sku: String) {
            if(!hasSubscription(sku)) {
                RwApp.current.user?.let { user ->
                    if (user._skus == null) {
                        user._skus = emptyList<String>().toMutableList()
                    }

                    user._skus.add(sku)
                }
            }
        }
    }


    /**
     * Assigned in create(); every method that touches it before ON_CREATE has been delivered
     * throws.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Receives upgrade outcomes; when null, upgrade results are dropped.
     */
    var purchCallback: RwPurchCallback? = null
    /**
     * Receives restore outcomes; when null, restore results are dropped.
     */
    var restoreCallback: RwRestoreFinishedCallback? = null


    // we continue to observe the lifecycle of the "Process" which is the entire app (different from "Activity")
   @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun create() {
        L.d("ON_CREATE")

        // This instance is both the purchases listener, so onPurchasesUpdated receives purchase
        // results, and below the connection listener, so onBillingSetupFinished receives the setup
        // outcome.
        billingClient = BillingClient.newBuilder(app.applicationContext)
            .setListener(this)
            .enablePendingPurchases()
            .build()


        if (!billingClient.isReady) {
            L.d("BillingClient: Start connection...")

            if(billingClient.connectionState != BillingClient.ConnectionState.CONNECTED) {
                billingClient.startConnection(this)
                // we will learn the result of this connection request in the onBillingSetupFinished function
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        L.d("ON_DESTROY")

        if (billingClient.isReady) {
            L.d("BillingClient can only be used once -- closing connection")
            billingClient.endConnection()
        }
    }


    /**
     * Each subclass fills only the fields relevant to it and leaves the others null; only
     * SuccessNotAppliedOnBackend carries the offering and purchase needed to retry or report.
     */
    sealed class PurchaseErrorInfo(val playError: BillingResult? = null,
                                   val backendError: RequestErrorInfo? = null,
                                   val productOffering: ProductOffering? = null,
                                   val purchase: Purchase? = null) {
        class PlayError (playError: BillingResult): PurchaseErrorInfo(playError = playError)
        class NoPurchases() : PurchaseErrorInfo()
        class EmptyPurchasesList() : PurchaseErrorInfo()
        class MalformedPurchases() : PurchaseErrorInfo()
        class BadApplicationState(val details: String) : PurchaseErrorInfo()
        class SuccessNotAppliedOnBackend(backendError: RequestErrorInfo, productOffering: ProductOffering, purchase: Purchase)
            : PurchaseErrorInfo(backendError = backendError, productOffering = productOffering, purchase = purchase)
    }

    interface RwPurchCallback {
        fun onUpgradeError(errorInfo: PurchaseErrorInfo)
        fun onUpgradedSuccess(purchasedSku: ProductOffering, purchase: Purchase)
    }

    interface RwRestoreFinishedCallback {
        fun onRefreshComplete(data: RwUser?)
        fun onRefreshFailure(backendFailure: Boolean)
    }

    // uses the product details API when the Play Store supports it, the legacy SKU details API otherwise
    private fun checkForAvailableProducts() {
        // Cleared again by whichever of the two callbacks below runs, so it stays true while a
        // query is outstanding.
        fetchingProductsInProgress = true

        val onProductsObtained: (products: Map<String, ProductOffering>) -> Unit = { products ->
            // both offered subscriptions are required
            if (products.size == 2 &&
                products["android.pro.yearly.discount"] != null &&
                products["android.pro.monthly.discount"] != null) {
                productsWithDetails = products
            } else {
                RwLog.log(TAG, "bad product details response, missing required SKUs", 1)
            }
            fetchingProductsInProgress = false
        }

        val onQueryFailure: (BillingResult) -> Unit = { billingResult ->
            RwLog.log(TAG, "Billing Unavailable, responseCode: ${billingResult.responseCode}", 1)
            fetchingProductsInProgress = false
        }

        // The feature check chooses between the product details API and the legacy SKU details
        // API; both feed the same two callbacks.
        if(billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).responseCode == BillingClient.BillingResponseCode.OK) {
            queryProductDetails(onProductsObtained, onQueryFailure)
        } else {
            queryLegacySkuDetails(onProductsObtained, onQueryFailure)
        }
    }

    private fun queryProductDetails(onSkuDetailsObtained: (products: Map<String, ProductOffering>) -> Unit, onQueryFailure: (BillingResult) -> Unit) {
        // the idea is to query each of the products we want to offer the user, and get details
        val ids = listOf("android.pro.monthly.discount", "android.pro.yearly.discount")
        val products = ids.map { id -> QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(BillingClient.ProductType.SUBS).build() }

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build()

        // if querying succeeds (code == OK) then send the valid product details, keyed by product id, to the callback
        billingClient.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // in order to pass along warnings about invalid product info, we must partition the response list
                val issues = productDetailsList.filter { !ProductOffering.ProductDetailsOffering.isValid(it) }
                issues.forEach { invalidProductDetails ->
                    RwLog.log(TAG, "discarding invalid product details received from play store: " + ProductOffering.ProductDetailsOffering.detectIssues(invalidProductDetails), 0)
                }

                // Invalid entries are dropped before keying by product id, so one invalid product
                // leaves a one-entry map that onProductsObtained then rejects.
                onSkuDetailsObtained(productDetailsList.filter { ProductOffering.ProductDetailsOffering.isValid(it) }
                    .associate { it.productId to ProductOffering.ProductDetailsOffering(it) })
            } else {
                onQueryFailure(billingResult)
            }
        }
    }

    private fun queryLegacySkuDetails(onSkuDetailsObtained: (products: Map<String, ProductOffering>) -> Unit, onQueryFailure: (BillingResult) -> Unit) {
        val ids = listOf("android.pro.monthly.discount", "android.pro.yearly.discount")
        val params = SkuDetailsParams
            .newBuilder()
            .setType(BillingClient.SkuType.SUBS)
            .setSkusList(ids)
            .build()

        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // A null list becomes an empty map, which onProductsObtained rejects as missing
                // the required SKUs.
                onSkuDetailsObtained(skuDetailsList?.associate { it.sku to ProductOffering.SkuLegacyOffering(it) } ?: emptyMap())
            } else {
                onQueryFailure(billingResult)
            }
        }
    }


    /**
     * Starts true, so the first Play purchases response goes to the restore path unless
     * launchBillingFlow has cleared the flag first.
     */
    private var refreshAttemptInProgress: Boolean = true
    private fun handlePlayStorePurchasesResponse(billingResult: BillingResult,
                                                 purchases: List<Purchase>?) {
        EventPublicationService.publish(TrackingEvent.Builder(RwEventData.RwEventAction.PURCHASES_RESPONSE_RECEIVED_FROM_PLAY)
            .data(RwEventData.RwEventParam.NUM_PLAY_PURCHASES_RECEIVED, purchases?.size ?: 0))

        // The flag is reset before handling, so only one response is consumed as a restore and
        // later ones go to the upgrade path.
        if(refreshAttemptInProgress) {
            refreshAttemptInProgress = false
            handleRefreshResponse(billingResult, purchases)
        } else {
            handleUpgradeResponse(billingResult, purchases)
        }
    }

    /**
     *  @param billingResult passed from the BillingClient / Play Store Service
     *  @param purchases The list of purchases passed from the BillingClient / Play Store Service
     */
    private fun handleRefreshResponse(billingResult: BillingResult, purchases: List<Purchase>?) {
        val wasSuccessful = billingResult.responseCode == BillingClient.BillingResponseCode.OK

        // The false argument marks this as a Play-side failure; processPurchasesFromRefreshAttempt
        // passes true for a backend 502.
        if (!wasSuccessful) {
            restoreCallback?.onRefreshFailure(false)
            return
        } else if (purchases == null || purchases.isEmpty()) {
            // No purchases is still a completed restore, reported with a null user.
            restoreCallback?.onRefreshComplete(null)
        } else {
            processPurchasesFromRefreshAttempt(purchases)
        }
    }

    /**
     * @param billingResult passed from the BillingClient / Play Store Service
     * @param purchases The list of purchases passed from the BillingClient / Play Store Service
     */
    private fun handleUpgradeResponse(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        val wasSuccessful = billingResult.responseCode == BillingClient.BillingResponseCode.OK

        // The checks run in order, so a failed result is reported as PlayError even when the list
        // is also null. A single purchase lacking an orderId or token rejects the whole batch as
        // MalformedPurchases.
        if (!wasSuccessful) {
            purchCallback?.onUpgradeError(PurchaseErrorInfo.PlayError(billingResult))
        } else if(purchases == null) {
            purchCallback?.onUpgradeError(PurchaseErrorInfo.NoPurchases())
        } else if(purchases.isEmpty()) {
            purchCallback?.onUpgradeError(PurchaseErrorInfo.EmptyPurchasesList())
        } else if(purchases.any { it.orderId.isNullOrEmpty() || it.purchaseToken.isEmpty() }) {
            purchCallback?.onUpgradeError(PurchaseErrorInfo.MalformedPurchases())
        } else {
            processPurchasesFromUpgrade(purchases)
        }
    }

    override fun onBillingServiceDisconnected() {
        L.d("onBillingServiceDisconnected")
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        val billingResponseCode = billingResult.debugMessage

        L.d("onBillingSetupFinished: $responseCode $billingResponseCode")

        // Products are fetched only after a successful setup; on any other code
        // productsWithDetails keeps its previous contents.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            checkForAvailableProducts()
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        handlePlayStorePurchasesResponse(billingResult, purchases)
    }

    fun launchBillingFlow(activity: Activity, productId: String): Int {
        // Clearing the flag makes the result, which arrives later in onPurchasesUpdated, follow
        // the upgrade path.
        refreshAttemptInProgress = false

        // Set before the readiness check, so the id is kept even when this call returns early.
        currentProductId = productId

        if (!billingClient.isReady) {
            RwLog.log(TAG, "launchBillingFlow: BillingClient is not ready", 1)
            // Int.MIN_VALUE is returned here instead of a Play response code, so callers can tell
            // "client not ready" apart from a flow that was started.
            return Int.MIN_VALUE
        }

        val uniqueUserValue = RwPrefUtils.getUserId()
        // The id must be one of the fetched products, otherwise the non-null assertion throws.
        val product = productsWithDetails[currentProductId]!!

        val flowParams = BillingFlowParams.newBuilder()
        product.addParamsToPurchase(flowParams)

        // the user id lets Play purchases be matched to the account
        if ((uniqueUserValue != null)) {
            flowParams.setObfuscatedAccountId(uniqueUserValue.toString())
        } else {
            RwLog.log(TAG, "User id null launching billing", 1)
        }

        val billingResult = billingClient.launchBillingFlow(activity, flowParams.build())
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage

        L.d("launchBillingFlow: BillingResponse $responseCode $debugMessage")

        return responseCode
    }

    /**
     * Keeps the purchase with the greatest purchaseTime; because the comparison is strict, ties
     * keep the earlier one (times 100, 300, 300 give the first 300). Returns null for an empty
     * list.
     */
    private fun mostRecentPurchase(): Purchase? = purchases.fold<Purchase, Purchase?>(null) { best, next -> when(best) {
        null -> next
        else -> if(next.purchaseTime > best.purchaseTime) next else best
    }}

    fun launchRestore() {
        if (billingClient.isReady) {
            // Routes the queryPurchasesAsync result to handleRefreshResponse rather than the
            // upgrade handler.
            refreshAttemptInProgress = true

            val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS)
            billingClient.queryPurchasesAsync(params.build()) { billingResult, purchases ->
                handlePlayStorePurchasesResponse(billingResult, purchases)
            }
        } else {
            // A client that is not ready is reported as a Play-side failure without any query.
            restoreCallback?.onRefreshFailure(false)
        }
    }

    private fun processPurchasesFromUpgrade(purchases: List<Purchase>) {
        // store purchases in main object to check
        storeAndAcknowledgeValidPurchases(purchases)

        if(currentProductId.isEmpty()) {
            RwLog.log(TAG, "Process order - no currentSku", 0)
            purchCallback?.onUpgradeError(PurchaseErrorInfo.BadApplicationState("no current sku"))
            return
        }

        // report each purchase to the backend so the account gets upgraded
        purchases.forEach {
            // Each purchase sends its own request, and every request uses currentProductId as it
            // stands at that time; the same value is read again when the response is handled.
            RwApp.current.loginStatusManager.performAuthorizedRequest({ authToken, apiHelper, callback ->
                val userInfo = RwUserInfo().apply {
                    uid = RwPrefUtils.getUserId()
                    devPayload = RwPrefUtils.getDevPayload()
                }

                apiHelper.upgradeUserAsync(authToken, currentProductId, it.orderId, it.purchaseToken, userInfo, object : ApiHelper.NetworkCallback<ApiHelper.UserUpgradeResponse> {
                    override fun onResponse(response: Resource<ApiHelper.UserUpgradeResponse>) {
                        callback.onResponse(response)
                    }
                })
            }, { response ->
                // The backend answers on a network thread; the purchase callbacks are main-thread ones.
                Handler(Looper.getMainLooper()).post { when(response) {
                    is Success -> {
                        // The SKU is recorded locally and pro status set before the callback, so
                        // the callback already sees the upgraded state. response.data and the
                        // offering lookup are asserted non-null.
                        setSubscription(currentProductId)
                        RwPrefUtils.setIsPro(true)
                        RwPrefUtils.setMaxStops(response.data!!.max)
                        purchCallback?.onUpgradedSuccess(productsWithDetails[currentProductId]!!, it)
                    }
                    is com.talmeza.android.network.Error -> {
                        RwLog.log(TAG, "Upgrade user error, code: ${response.info.httpCode ?: "none"} details: ${response.info.details ?: "none"}", 1)
                        purchCallback?.onUpgradeError(PurchaseErrorInfo.SuccessNotAppliedOnBackend(response.info, productsWithDetails[currentProductId]!!, it))
                    }
                } }
            })
        }
    }

    private fun processPurchasesFromRefreshAttempt(purchases: List<Purchase>) {
        // store purchases in main object to check
        storeAndAcknowledgeValidPurchases(purchases)

        // Safe to assert: handleRefreshResponse only calls this for a non-empty list, and
        // storeAndAcknowledgeValidPurchases has just stored it in purchases.
        val mostRecentPurchase = mostRecentPurchase()!!

        // log purchases that carry more than one SKU
        if (mostRecentPurchase.skus.size > 1) {
            RwLog.log(TAG, "Check SKUS: " + mostRecentPurchase.skus.joinToString(), 1)
        }

        // Only the token of the most recent purchase is sent to restore the account; the other
        // purchases are acknowledged but not sent.
        val purchaseToken = mostRecentPurchase.purchaseToken

        RwApp.current.user._userId.let { userId ->
            RwTaskAcctRestore.restoreAsync(purchaseToken, currentProductId, userId) { _, user, code ->
                if (code == 502) {
                    restoreCallback?.onRefreshFailure(true)
                } else {
                    restoreCallback?.onRefreshComplete(user)
                }
            }
        }
    }

    private fun storeAndAcknowledgeValidPurchases(purchases: List<Purchase>) {
        // Stored first because recordPurchasePayload and mostRecentPurchase read the companion
        // list rather than a parameter.
        Companion.purchases = purchases
        recordPurchasePayload()

        // Every purchase in the list is acknowledged with no filtering by state, and the result of
        // each acknowledgement is only logged.
        purchases.forEach { purchase ->
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

            val acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { billingResult ->
                L.d("AcknowledgePurchaseResponseListener ${billingResult.responseCode}")
            }

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener)
        }
    }
}
