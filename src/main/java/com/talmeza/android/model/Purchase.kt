package com.talmeza.android.model

import kotlinx.serialization.Serializable

/**
 * Data class representing a Purchase
 */
@Serializable
data class Purchase (
    val CancelDate: String,
    val CreateDate: String,
    val ExpireDate: String,
    val FlexOrderId: Int,
    val RenewDate: String,
    val RenewDateMillis: Long,
    val auto: Boolean,
    val creDate: Long,
    val expDate: Long,
    val iid: String,
    val oid: String,
    val pst8: String,
    val ptkn: String,
    val sku: String,
    val start: String,
    val uid: String,
    val uname: String
)
