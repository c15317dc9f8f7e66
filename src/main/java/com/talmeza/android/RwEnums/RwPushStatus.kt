/*
 * Pairs each push status with an integer, where negative values mark Error and Gone.
 */
package com.talmeza.android.RwEnums

enum class RwPushStatus(val status: Int) {
    Error(-2),
    Gone(-1),
    Sent(0),
    Delivered(1),
    Opened(2)
}
