/*
 * Value type for one port: a type code, coordinates and two integer fields.
 */
package com.talmeza.android.model.selectSuggest

data class Port(
    val PortTypeEnum: Int,
    val lat: Double,
    val lng: Double,
    val pid: Int,
    val pt: Int
)
