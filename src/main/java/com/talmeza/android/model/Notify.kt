/*
 * Serializable notification with a numeric id and a URL.
 */
package com.talmeza.android.model

import kotlinx.serialization.Serializable

@Serializable
data class Notify(
    val noteId: Int,
    val noteUrl: String
) {}
