/*
 * Data-class record for one suggestion result: address text, name, coordinates, identifiers, and a
 * mutable list of Port entries.
 */
package com.talmeza.android.model.selectSuggest

data class RwSelectSuggestResponse(
    val Cached: Boolean,
    val add: String,
    val lat: Double,
    val lng: Double,
    val nid: Int,
    val nm: String,
    val pcode: String,
    val pid: Int,
    val ports: MutableList<Port>,
    val pscore: Int
)
