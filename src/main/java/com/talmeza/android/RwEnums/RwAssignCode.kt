/*
 * Pairs each of three assignment outcomes with a fixed integer code: -1, 0 or 1.
 */
package com.talmeza.android.RwEnums

enum class RwAssignCode (val code: Int) {
    Rejected (-1),
    Assigned (0),
    Pending (1)
}
