/*
 * Runs a suspend action in the caller's coroutine, then posts its Resource to callback on the main
 * thread from a new scope, so execute returns before onResponse runs.
 */
package com.talmeza.android.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class MakeAsyncBlock<T>(private val action: suspend () -> Resource<T>, private val callback: ApiHelper.NetworkCallback<T>) {

    suspend fun execute() {
        val result = action()
        CoroutineScope(Dispatchers.Main).launch {
            callback.onResponse(result) // Return asynchronous response
        }
    }
}
