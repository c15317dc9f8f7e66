/*
 * Immutable value pairing old and new micros amounts with a currency and charge date.
 */
package com.talmeza.android.model

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates a serializer keyed by these four property names.
 */
@Serializable
data class PriceChangeInfo(
    val oldMicros: Int,
    val newMicros: Int,
    val currency: String,
    val chargeDate: Long
)
