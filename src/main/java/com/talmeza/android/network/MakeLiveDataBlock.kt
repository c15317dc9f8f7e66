/*
 * Runs a suspend action and emits its result, of any type, into the given LiveDataScope.
 */
package com.talmeza.android.network

import androidx.lifecycle.LiveDataScope

internal class MakeLiveDataBlock(private val action: suspend () -> Any) {

    suspend fun execute(liveDataScope: LiveDataScope<Any>) {
        val result = action()
        liveDataScope.emit(result)
    }
}
