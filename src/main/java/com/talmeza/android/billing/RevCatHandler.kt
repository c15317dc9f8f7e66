/*
 * Holds file-level state for the purchases SDK. The first updateRevCatUser call configures it with
 * the account id, sets the device id attribute, starts filling the customer info cache and marks
 * it initialized. Later calls switch the account with logIn. recordAdjustId sends the id once
 * initialized and otherwise keeps the latest one. isRevCatOutOfSync compares the local pro flag
 * with active subscriptions in the cache, which callbacks fill asynchronously.
 */
package com.talmeza.android.billing

import android.content.Context

import com.solviren.android.commoncore.log.ErrorConditionLogger
import com.solviren.android.commoncore.log.ErrorLoggingException
import com.solviren.android.commoncore.log.L
import com.revenuecat.purchases.CacheFetchPolicy
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.LogInCallback
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.talmeza.android.RwApp
import com.talmeza.android.data.RwLog
import com.talmeza.android.utils.RwPrefUtils

import java.util.Collections

private const val REVCAT_API_KEY = "REVENUECAT_API_KEY"
/**
 * Set at the end of the first updateRevCatUser call; it selects configure versus logIn.
 */
private var sInitialized = false

/**
 * Latest id recorded before initialization; earlier ones are overwritten.
 */
private var sStoredAdjustId: String? = null
/**
 * Written only by the customer info callbacks, so reads may see an older value or null.
 */
private var mCachedCustomerInfo: CustomerInfo? = null

// Refreshes the cache from RevenueCat's local cache; returns the value held before the refresh completes.
private fun getCachedCustomerInfo(): CustomerInfo? {
  Purchases.sharedInstance.getCustomerInfo(
    CacheFetchPolicy.CACHE_ONLY,
    object: ReceiveCustomerInfoCallback {
      override fun onError(purchasesError: PurchasesError) {
        ErrorConditionLogger.logException(ErrorLoggingException("unable to get offerings: " + purchasesError.message))
      }
      override fun onReceived(customerInfo: CustomerInfo) {
        mCachedCustomerInfo = customerInfo
      }
    }
  )
  return mCachedCustomerInfo
}

/**
 * True only when prefs say the user is not pro but the cached info lists at least one active
 * subscription; the cache may not yet reflect the refresh started here.
 */
fun isRevCatOutOfSync(): Boolean {
  return if (RwPrefUtils.getIsPro()) {
    // we already think they're pro
    false
  } else {
    val rcProIds: Set<String>? = getCachedCustomerInfo()?.activeSubscriptions
    !rcProIds.isNullOrEmpty()
  }
}

/**
 * Requires both the local flag and the SDK's own configured state.
 */
fun isRevCatReady(): Boolean {
  return sInitialized && Purchases.isConfigured
}

fun recordAdjustId(adjustId: String) {
  if (sInitialized) {
    Purchases.sharedInstance.setAdjustID(adjustId)
  } else {
    sStoredAdjustId = adjustId
  }
}

/**
 * Uses the default fetch policy, unlike the cache-only read above; failures leave the cache
 * unchanged.
 */
private fun updateCachedCustomerInfo() {
  Purchases.sharedInstance.getCustomerInfo(object: ReceiveCustomerInfoCallback {
    override fun onReceived(customerInfo: CustomerInfo) {
      mCachedCustomerInfo = customerInfo
    }

    override fun onError(purchasesError: PurchasesError) {
      // Errors are ignored.
    }
  })
}

fun updateRevCatUser(context: Context, accountId: String) {
  L.i("RevCat user id is $accountId")
  if (!sInitialized) {
    Purchases.configure(
      PurchasesConfiguration.Builder(context, "$REVCAT_API_KEY")
        .appUserID(accountId).build()
    )
    Purchases.sharedInstance.setAttributes(
      Collections.singletonMap(
        "\$amplitudeDeviceId", RwApp.current.amplitudeDeviceIdProvider?.amplitudeDeviceId
      )
    )
    sStoredAdjustId?.let { recordAdjustId(it) }
    updateCachedCustomerInfo()
    sInitialized = true
  } else {
    // On later calls the SDK instance already exists, so only the account changes; a failure is
    // logged and the previous account stays in use.
    Purchases.sharedInstance.logIn(
      accountId,
      object: LogInCallback {
        override fun onError(error: PurchasesError) {
          ErrorConditionLogger.logException(ErrorLoggingException("RevCat failed to update to new user. Impact unknown. Purchases may attribute to wrong user."))
          RwLog.log("RevenueCat", "RevCat failed to update to new user", 0)
        }

        override fun onReceived(customerInfo: CustomerInfo, created: Boolean) {
          // logIn only switches the account; the result is unused.
        }
      }
    )
  }
}
