/*
 * Holds a process-wide connectivity flag, starting false, and logs each new value at info level.
 */
package com.talmeza.android.network

import com.solviren.android.commoncore.log.L
import kotlin.properties.Delegates

object NetworkCheck {
    var isNetworkConnected: Boolean by Delegates.observable(false) { _, _, newValue: Boolean ->
        L.i("Network connectivity", newValue.toString())
    }
}
