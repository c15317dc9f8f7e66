/*
 * Parcelable check-in data: an optional signature id, photo ids (empty by default) and optional
 * notes.
 */
package com.talmeza.android.model

import android.annotation.SuppressLint
import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class CheckinInfo(
    val signatureId: String?,
    val photosIds: MutableList<String> = ArrayList(),
    val notes: String?,
) : Parcelable
