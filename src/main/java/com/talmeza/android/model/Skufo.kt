/*
 * Holds one sku record with active and renewal fields, encodable by kotlinx serialization.
 */
package com.talmeza.android.model

import kotlinx.serialization.Serializable

@Serializable
data class Skufo(
    val active: Int,
    val autoRenew: Int,
    val exp: Long,
    val oid: String,
    val renew: Long,
    val sku: String
)
