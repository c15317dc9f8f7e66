/*
 * Holds one immutable purchase record: dates both as strings and as Long values, an auto flag, and
 * identifier strings, compared by value.
 */
package com.talmeza.android.model.acctLogin

data class Purchase(
    val CancelDate: String,
    val CreateDate: String,
    val ExpireDate: String,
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
    val uid: String,
    val uname:String
)
