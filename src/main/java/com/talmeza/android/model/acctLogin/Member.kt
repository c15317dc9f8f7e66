/*
 * Holds one account-login member record as a serializable data class of plain fields, flags and
 * integer codes, with no behavior of its own.
 */
package com.talmeza.android.model.acctLogin

import kotlinx.serialization.Serializable

/**
 * By default the property names, mixed capitalization included, are the serialized keys, and since
 * none has a default value, each key must be present when decoding.
 */
@Serializable
data class Member(
    val AccountTypeEnum: Int,
    val IsValidLogin: Boolean,
    val LoginTypeEnum: Int,
    val accessType: Int,
    val acctId: String,
    val acctName: String,
    val acctType: Int,
    val code: Int,
    val inviteDate: String,
    val isActive: Boolean,
    val loginType: Int,
    val memberId: String,
    val roleType: Int,
    val sku: String,
    val userId: String,
    val userName: String
)
