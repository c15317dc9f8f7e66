/*
 * Three push responses as plain constants, with None alongside Cancel and Open.
 */
package com.talmeza.android.RwEnums

enum class RwPushResp {
    None,
    Cancel,
    Open
}
