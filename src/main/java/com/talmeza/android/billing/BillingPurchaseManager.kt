package com.talmeza.android.billing

import com.android.billingclient.api.Purchase

/**
 * Returns null for a null or empty list; on tied purchase times, the first in list order wins.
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
