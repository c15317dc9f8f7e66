/*
 * Immutable value record whose active and autoRenew flags are stored as Ints, not Booleans.
 */
package com.talmeza.android.model.acctLogin

data class Skufo(
    val active: Int,
    val autoRenew: Int,
    val exp: Long,
    val oid: String,
    val renew: Long,
    val sku: String
)
