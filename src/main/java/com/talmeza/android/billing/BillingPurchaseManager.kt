/*
 * Keeps one shared BillingClient wrapper that drives two flows and reports failures as
 * PurchaseErrorInfo subclasses, which map to coarse PurchaseFailureReason values. Purchase flow:
 * prepareForRevCatPaywallToBeShown sets a waiting flag and clears any stored result. The client
 * listener built in init then stores each (result, purchases) update. handleRevCatPaywallComplete
 * reads that stored pair, handlePaywallPurchase checks it, and sendPurchaseToBackend applies the
 * upgrade and updates prefs. Restore flow: performInAppRestorePurchases queries subscriptions,
 * takes the most recent purchase and passes it to RwTaskAcctRestore. init must run first, and the
 * paywall must be prepared before it is shown.
 */
package com.talmeza.android.billing

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.solviren.android.commoncore.log.ErrorConditionLogger
import com.solviren.android.commoncore.log.ErrorLoggingException
import com.solviren.android.commoncore.log.L
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResult
import com.talmeza.android.RwApp
import com.talmeza.android.data.RwLog
import com.talmeza.android.data.RwTaskAcctRestore
import com.talmeza.android.data.RwUserInfo
import com.talmeza.android.model.RwUser
import com.talmeza.android.network.ApiHelper
import com.talmeza.android.network.Error
import com.talmeza.android.network.RequestErrorInfo
import com.talmeza.android.network.Resource
import com.talmeza.android.network.Success
import com.talmeza.android.utils.RwPrefUtils

/**
 * Manages interactions with Play Billing for restoring or purchasing.
 *
 * License purchase flows are launched via the RevenueCat paywall UI. The purchases update listener
 * set on the billing client tells us Google Play has confirmed the purchase, and once the paywall
 * completes we can [sendPurchaseToBackend] for further processing.
 *
 * License restore flows are handled via [performInAppRestorePurchases], which checks current
 * subscription purchases.
 */
class BillingPurchaseManager private constructor() {

  companion object {
    /**
     * The constructor is private, so every caller shares this single lazily created instance,
     * built under a lock.
     */
    val INSTANCE: BillingPurchaseManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { BillingPurchaseManager() }
  }

  /**
   * Set true only when connection setup reports OK; nothing in this class sets it back to false.
   */
  private var isBillingReady = false
  /**
   * Assigned in init; performInAppRestorePurchases touches it only after isBillingReady is true,
   * which requires init to have run.
   */
  private lateinit var mBillingClient: BillingClient

  /**
   * Set by prepareForRevCatPaywallToBeShown and cleared by handleRevCatPaywallComplete; while
   * false, the client listener drops purchase updates.
   */
  private var mWaitingForUpdateFromPaywall = false
  /**
   * Last update seen by the client listener while waiting; each update overwrites the previous
   * one, and null means none arrived since the paywall was prepared.
   */
  private var mUpdatedPurchasesDetails: Pair<BillingResult, List<Purchase>?>? = null

  /**
   * onRestoreCheckComplete gets null when no subscription purchase is found, otherwise whatever
   * prior user the restore task returns.
   */
  interface RestoreCallback {
    fun onRestoreCheckComplete(
      priorUser: RwUser?
    )
    /**
     * isNetworkIssue is true only for a 502 from the restore task; billing-not-ready and failed
     * purchase queries pass false.
     */
    fun onRestoreError(isNetworkIssue: Boolean)
  }

  /**
   * onUpgradeSuccess is called only after the backend has accepted the purchase.
   */
  interface PaywallCallback {
    fun onUpgradeSuccess(purchase: Purchase)
    fun onUpgradeError(errorInfo: PurchaseErrorInfo)
  }

  /**
   * Each subclass fills only the fields for the stage where the flow failed: paywall, billing
   * listener, client checks or backend.
   */
  sealed class PurchaseErrorInfo(
    val revCatError: PurchasesError? = null,
    val billingError: BillingResult? = null,
    val backendError: RequestErrorInfo? = null,
    val purchase: Purchase? = null
  ) {
    /**
     * Coarse categories for showing a failure to the user, produced by
     * getUserFriendlyErrorClassification.
     */
    enum class PurchaseFailureReason {
      USER_CANCELLED,
      OFFLINE,
      PURCHASED_ON_OTHER_ACCOUNT,
      NO_PERMISSION_TO_PURCHASE,
      SUPPORT_INTERVENTION_NEEDED,
      OTHER_ERROR
    }

    /**
     * Carries the billing listener's result when one arrived before the paywall was cancelled.
     */
    class UserCanceled(
      billingError: BillingResult? = null
    )
      : PurchaseErrorInfo(
      revCatError = null,
      billingError = billingError,
      backendError = null,
      purchase = null
    )

    /**
     * Used when the paywall reports a restore, which this flow treats as a failure.
     */
    class RevCatUnexpectedRestore
      : PurchaseErrorInfo(
      revCatError = null,
      billingError = null,
      backendError = null,
      purchase = null
    )

    /**
     * The paywall error, plus the listener's billing result if one was stored.
     */
    class RevCatError(playError: PurchasesError, billingError: BillingResult? = null)
      : PurchaseErrorInfo(
      revCatError = playError,
      billingError = billingError,
      backendError = null,
      purchase = null
    )

    /**
     * details holds a short client-side reason such as "purchases null" or "purchases malformed".
     */
    class RevCatSuccessClientErrorOther(val details: String)
      : PurchaseErrorInfo(
      revCatError = null,
      billingError = null,
      backendError = null,
      purchase = null
    )

    /**
     * The paywall reported a purchase, but the billing listener's result was not OK.
     */
    class RevCatSuccessClientErrorBilling(billingResult: BillingResult)
      : PurchaseErrorInfo(
      revCatError = null,
      billingError = billingResult,
      backendError = null,
      purchase = null
    )

    // at this point we have a Play purchase and a RevCat reported success
    // user falls outside this flow entirely if canceled, networking, etc.
    class SuccessNotAppliedOnBackend(backendError: RequestErrorInfo, purchase: Purchase)
      : PurchaseErrorInfo(
      revCatError = null,
      billingError = null,
      backendError = backendError,
      purchase = purchase
    )

    /**
     * True when either the paywall error or the billing result carries an already-owned code.
     */
    private val isAlreadyPurchasedError
      get() =
        (revCatError != null && revCatError.code == PurchasesErrorCode.ProductAlreadyPurchasedError) ||
            (billingError != null && billingError.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED)

    /**
     * The already-owned check runs before the subclass checks, so it takes priority. For example,
     * UserCanceled with a billing result of ITEM_ALREADY_OWNED gives PURCHASED_ON_OTHER_ACCOUNT,
     * not USER_CANCELLED.
     */
    fun getUserFriendlyErrorClassification(): PurchaseFailureReason
    {
      return when {
        isAlreadyPurchasedError -> PurchaseFailureReason.PURCHASED_ON_OTHER_ACCOUNT
        this is UserCanceled -> PurchaseFailureReason.USER_CANCELLED
        this is RevCatUnexpectedRestore -> PurchaseFailureReason.OTHER_ERROR
        this is RevCatError -> {
          // revCatError is non-null here because the RevCatError constructor takes a non-null
          // PurchasesError.
          when (revCatError!!.code) {
            PurchasesErrorCode.NetworkError -> PurchaseFailureReason.OFFLINE

            PurchasesErrorCode.PurchaseCancelledError -> PurchaseFailureReason.USER_CANCELLED

            PurchasesErrorCode.PurchaseNotAllowedError,
            PurchasesErrorCode.InsufficientPermissionsError,
            -> PurchaseFailureReason.NO_PERMISSION_TO_PURCHASE

            PurchasesErrorCode.ProductAlreadyPurchasedError,
            PurchasesErrorCode.ReceiptAlreadyInUseError,
            -> PurchaseFailureReason.PURCHASED_ON_OTHER_ACCOUNT

            PurchasesErrorCode.StoreProblemError,
            PurchasesErrorCode.OperationAlreadyInProgressError,
            PurchasesErrorCode.PaymentPendingError,
            -> PurchaseFailureReason.SUPPORT_INTERVENTION_NEEDED

            PurchasesErrorCode.UnknownError,
            PurchasesErrorCode.PurchaseInvalidError,
            PurchasesErrorCode.ProductNotAvailableForPurchaseError,
            PurchasesErrorCode.InvalidReceiptError,
            PurchasesErrorCode.MissingReceiptFileError,
            PurchasesErrorCode.InvalidCredentialsError,
            PurchasesErrorCode.UnexpectedBackendResponseError,
            PurchasesErrorCode.InvalidAppUserIdError,
            PurchasesErrorCode.UnknownBackendError,
            PurchasesErrorCode.InvalidAppleSubscriptionKeyError,
            PurchasesErrorCode.IneligibleError,
            PurchasesErrorCode.InvalidSubscriberAttributesError,
            PurchasesErrorCode.LogOutWithAnonymousUserError,
            PurchasesErrorCode.ConfigurationError,
            PurchasesErrorCode.UnsupportedError,
            PurchasesErrorCode.EmptySubscriberAttributesError,
            PurchasesErrorCode.CustomerInfoError,
            PurchasesErrorCode.SignatureVerificationError
            -> PurchaseFailureReason.OTHER_ERROR

            else -> {
              // Any code not listed above is logged and still classed as OTHER_ERROR.
              ErrorConditionLogger.logException(ErrorLoggingException("unexpected failure reason from RevCat ${revCatError?.code}"))
              PurchaseFailureReason.OTHER_ERROR
            }
          }
        }
        this is RevCatSuccessClientErrorBilling -> {
          // billingError is non-null because the constructor takes a non-null BillingResult; its
          // ITEM_ALREADY_OWNED case was already caught by isAlreadyPurchasedError.
          when (billingError!!.responseCode) {
            BillingResponseCode.SERVICE_TIMEOUT,
            BillingResponseCode.FEATURE_NOT_SUPPORTED,
            BillingResponseCode.SERVICE_DISCONNECTED,
            BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingResponseCode.ITEM_UNAVAILABLE,
            BillingResponseCode.DEVELOPER_ERROR,
            BillingResponseCode.ERROR,
            BillingResponseCode.ITEM_NOT_OWNED
            -> PurchaseFailureReason.OTHER_ERROR

            BillingResponseCode.NETWORK_ERROR -> PurchaseFailureReason.OFFLINE
            BillingResponseCode.USER_CANCELED -> PurchaseFailureReason.USER_CANCELLED
            BillingResponseCode.BILLING_UNAVAILABLE -> PurchaseFailureReason.NO_PERMISSION_TO_PURCHASE
            BillingResponseCode.ITEM_ALREADY_OWNED -> PurchaseFailureReason.PURCHASED_ON_OTHER_ACCOUNT

            else -> PurchaseFailureReason.OTHER_ERROR
          }
        }
        this is RevCatSuccessClientErrorOther -> {
          PurchaseFailureReason.OTHER_ERROR
        }
        else -> {
          // Reached for SuccessNotAppliedOnBackend. A 409 means the purchase belongs to another
          // account; any other code, or no code, needs support.
          when (backendError?.httpCode) {
            409 -> PurchaseFailureReason.PURCHASED_ON_OTHER_ACCOUNT
            else -> PurchaseFailureReason.SUPPORT_INTERVENTION_NEEDED
          }
        }
      }
    }
  }

  /**
   * Records the developer payload first, then sends the newest purchase's token, first product id
   * and the current user id to the restore task.
   */
  private fun attemptRestoreWithBackend(callback: RestoreCallback, purchases: List<Purchase>) {
    recordPurchasePayload(purchases)

    // Newest by purchaseTime; see mostRecentPurchase.
    val latest = purchases.mostRecentPurchase()

    // no purchase found: reported as having no prior user
    if (latest == null) {
      callback.onRestoreCheckComplete(null)
      return
    }

    // Extra product ids are only logged; the first id is used below.
    if (latest.products.size > 1) {
      RwLog.log("unexpected multiple product ids on purchase while restore: ${latest.products.joinToString()}", 1)
    }

    val uid = RwApp.current.user._userId
    val productId = latest.products.get(0)

    // Only status 502 counts as a network error. Any other status, including other failures,
    // completes the check with the returned prior user, which may be null.
    RwTaskAcctRestore.restoreAsync(latest.purchaseToken, productId, uid) { _, prior, statusCode ->
      when {
        statusCode == 502 -> callback.onRestoreError(true)
        else -> callback.onRestoreCheckComplete(prior)
      }
    }
  }

  /**
   * Checks run in this order: response code OK, list not null, list not empty, every purchase has
   * an orderId and token, then exactly one purchase. Only a purchase that passes all of them
   * reaches the backend.
   */
  private fun handlePaywallPurchase(
    billingResult: BillingResult,
    purchases: List<Purchase>?,
    callback: PaywallCallback)
  {
    if (billingResult.responseCode != BillingResponseCode.OK) {
      return callback.onUpgradeError(PurchaseErrorInfo.RevCatSuccessClientErrorBilling(billingResult))
    }
    if (purchases == null) {
      return callback.onUpgradeError(PurchaseErrorInfo.RevCatSuccessClientErrorOther("purchases null"))
    }
    if (purchases.isEmpty()) {
      return callback.onUpgradeError(PurchaseErrorInfo.RevCatSuccessClientErrorOther("purchases empty"))
    }

    // Every purchase is checked before the count, so two purchases with a bad second one report
    // "purchases malformed", not "unexpected additional purchases".
    for (purchase in purchases) {
      if (purchase.orderId == null ||
          purchase.orderId!!.isEmpty() ||
          purchase.purchaseToken.isEmpty())
      {
        return callback.onUpgradeError(PurchaseErrorInfo.RevCatSuccessClientErrorOther("purchases malformed"))
      }
    }

    if (purchases.size > 1) {
      return callback.onUpgradeError(PurchaseErrorInfo.RevCatSuccessClientErrorOther("unexpected additional purchases"))
    }

    sendPurchaseToBackend(purchases[0], callback)
  }

  /**
   * The prefs value is read once before the loop. Each non-empty payload is then saved, so the
   * last one wins, and it is compared with that original value; each one that differs is logged as
   * a mismatch.
   */
  private fun recordPurchasePayload(purchases: List<Purchase>?) {
    val payloadInPrefs = RwPrefUtils.getDevPayload()

    if (purchases != null) {
      for (purchase in purchases) {
        val thisPayload = purchase.developerPayload
        if (thisPayload.isNotEmpty()) {
          RwPrefUtils.setDevPayload(thisPayload)

          if (!payloadInPrefs.isNullOrEmpty() &&
            payloadInPrefs != thisPayload
          ) {
            RwLog.log("Payload MISMATCH: prior: $payloadInPrefs current: $thisPayload", 1)
          }
        }
      }
    }
  }

  /**
   * Runs the upgrade request through performAuthorizedRequest, which supplies the auth token and
   * api helper; the second lambda receives the result that the first forwards through cb.
   */
  private fun sendPurchaseToBackend(
    purchase: Purchase,
    callback: PaywallCallback
  ) {
    if (purchase.products.size > 1) {
      RwLog.log("unexpected multiple product ids on purchase: ${purchase.products.joinToString()}. Choosing first.", 1)
    }

    // The first product id becomes the sku sent to the backend and added to the user.
    val sku = purchase.products[0]

    RwApp.current.loginStatusManager.performAuthorizedRequest(
      { authToken, apiHelper, cb ->
        val userInfo = RwUserInfo()
        // The uid and payload come from prefs, not from the purchase.
        userInfo.uid = RwPrefUtils.getUserId()
        userInfo.devPayload = RwPrefUtils.getDevPayload()

        apiHelper.upgradeUserAsync(
          authToken,
          sku,
          purchase.orderId,
          purchase.purchaseToken,
          userInfo,
          object : ApiHelper.NetworkCallback<ApiHelper.UserUpgradeResponse> {
            override fun onResponse(response: Resource<ApiHelper.UserUpgradeResponse>) {
              // Forwarding to cb hands the response back to performAuthorizedRequest, which
              // delivers it to the result lambda below.
              cb.onResponse(response)
            }
          }
        )
      },
      { purchaseUpgradeResult  ->
        if (purchaseUpgradeResult is Success) {
          // On success, the sku is added to the in-memory user (its list is created if null), the
          // pro flag and max stops are saved from the response, and then the caller is told.
          val user = RwApp.current.user

          if (user != null) {
            if (user._skus == null) {
              user._skus = mutableListOf()
            }

            user._skus.add(sku)
          }

          RwPrefUtils.setIsPro(true)
          RwPrefUtils.setMaxStops(purchaseUpgradeResult.data.max)
          callback.onUpgradeSuccess(purchase)
        }
        else if (purchaseUpgradeResult is Error) {
          // On error, the backend info is kept with the purchase so classification can use its
          // httpCode. A result that is neither Success nor Error produces no callback.
          RwLog.log(
            "Upgrade user error, code: ${purchaseUpgradeResult.info.httpCode ?: "none"} details: $purchaseUpgradeResult.info.details",
            1
          )
          callback.onUpgradeError(
            PurchaseErrorInfo.SuccessNotAppliedOnBackend(purchaseUpgradeResult.info, purchase)
          )
        }
      }
    )
  }

  /**
   * Consumes the listener result stored since the paywall was prepared and turns the paywall
   * outcome into exactly one PaywallCallback call per branch of the when.
   */
  fun handleRevCatPaywallComplete(paywallResult: PaywallResult, callback: PaywallCallback) {
    if (!mWaitingForUpdateFromPaywall) {
      RwLog.log("paywall complete called when not waiting for paywall", 0)
      ErrorConditionLogger.logException(ErrorLoggingException("paywall complete called when not waiting for paywall"))
      callback.onUpgradeError(PurchaseErrorInfo.RevCatSuccessClientErrorOther("paywall complete called when not waiting for paywall"))
    }

    // Clearing the flag stops later listener updates from being stored; the pair read below stays
    // until the next prepare call.
    mWaitingForUpdateFromPaywall = false

    val purchasePlayResult = mUpdatedPurchasesDetails

    when (paywallResult) {
      PaywallResult.Cancelled -> {
        if (purchasePlayResult != null) {
          callback.onUpgradeError(
            PurchaseErrorInfo.UserCanceled(
              billingError = purchasePlayResult.first
            )
          )
        }
        else {
          callback.onUpgradeError(PurchaseErrorInfo.UserCanceled())
        }
      }
      is PaywallResult.Error -> {
        callback.onUpgradeError(
          PurchaseErrorInfo.RevCatError(
            playError = paywallResult.error,
            billingError = purchasePlayResult?.first
          )
        )
      }
      is PaywallResult.Purchased -> {
        // A purchase counts only if the billing listener stored a result before the paywall
        // completed.
        if (purchasePlayResult == null) {
          RwLog.log("revcat paywall complete but didn't get a callback in the time", 0)
          callback.onUpgradeError(
            PurchaseErrorInfo.RevCatSuccessClientErrorOther("paywall complete never received purchases callback")
          )
        }
        else {
          handlePaywallPurchase(purchasePlayResult.first, purchasePlayResult.second, callback)
        }
      }
      is PaywallResult.Restored -> {
        // A restore reported by the paywall is passed on as an error, not as a success.
        RwLog.log("received successful restore result from RevCat. Restore should not be permitted and will get RW out of sync", 0)
        callback.onUpgradeError(PurchaseErrorInfo.RevCatUnexpectedRestore())
      }
    }
  }

  /**
   * Builds the client with the purchases listener and starts connecting asynchronously;
   * isBillingReady stays false until setup finishes with OK.
   */
  fun init(context: Context) {
    mBillingClient = BillingClient.newBuilder(context)
      .enablePendingPurchases()
      .setListener { billingResult, list ->
        if (mWaitingForUpdateFromPaywall) {
          mUpdatedPurchasesDetails = Pair(billingResult, list)
        }
        else {
          RwLog.log("ignored purchases update, we are not restoring or showing a paywall", 1)
        }

      }
      .build()

    mBillingClient.startConnection(object : BillingClientStateListener {
      override fun onBillingServiceDisconnected() {
        // nothing
      }

      override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingResponseCode.OK) {
          // The BillingClient is ready. You can query purchases here.
          isBillingReady = true
        }
      }
    })
  }

  /**
   * Queries only subscription purchases; a non-OK query reports a non-network restore error.
   */
  fun performInAppRestorePurchases(callback: RestoreCallback) {
    if (!isBillingReady) {
      L.w("restore failed because billing client not ready")
      return callback.onRestoreError(false)
    }

    mBillingClient.queryPurchasesAsync(
      QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.SUBS)
        .build())
    { result: BillingResult, purchases: List<Purchase> ->
      if (result.responseCode != BillingResponseCode.OK) {
        callback.onRestoreError(false)
      } else {
        attemptRestoreWithBackend(callback, purchases)
      }
    }
  }

  fun isBillingReady(): Boolean {
    return isBillingReady
  }

  /**
   * Must be called before showing the paywall; it clears any result left over from an earlier
   * paywall.
   */
  fun prepareForRevCatPaywallToBeShown() {
    mWaitingForUpdateFromPaywall = true
    mUpdatedPurchasesDetails = null
  }
}

/**
 * Returns null for a null or empty list, otherwise the purchase with the largest purchaseTime.
 * Because the comparison is strict, ties go to the earlier entry: times 100, 300, 300 return the
 * second purchase.
 */
fun List<Purchase>?.mostRecentPurchase(): Purchase? {
  return if (this.isNullOrEmpty()) {
    null
  } else {
    var latest = this[0]
    this.forEach { if (it.purchaseTime > latest.purchaseTime) latest = it }
    latest
  }
}
