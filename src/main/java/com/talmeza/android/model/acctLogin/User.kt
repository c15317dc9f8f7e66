/*
 * Holds device, install, purchase, SKU, avatar, location and token fields as one immutable value,
 * with no logic of its own.
 */
package com.talmeza.android.model.acctLogin

import com.talmeza.android.model.Purchase
import com.talmeza.android.model.Skufo

/**
 * Kotlin generates equals, hashCode and copy from every constructor property, so users with
 * identical fields compare equal, and copy is how one field changes.
 */
data class User(
    val DeviceId: String,
    val InstallId: String,
    val OS: String,
    val Purchases: List<Purchase>,
    val UserTypeEnum: Int,
    val aid: String,
    val avColor: String,
    val avInits: String,
    val avUrl: String,
    val exp: Double,
    val lang: String,
    val lat: Double,
    val lgblt: Int,
    val lon: Double,
    val max: Int,
    val mid: String,
    val nm: String,
    val oid: String,
    val pro: Boolean,
    val skufo: List<Skufo>,
    val skus: List<String>,
    val tkn: String,
    val uid: String,
    val un: String,
    val utp: Int
)
