/*
 * Five entity kinds as plain constants that carry no extra data.
 */
package com.talmeza.android.RwEnums

enum class RwEntityType {
    Route,
    Stop,
    Site,
    Sked,
    Hist
}
