package com.talmeza.android.network

/**
 * A successful Resource carrying its result.
 */
class Success<T>(
    val data: T
) : Resource<T>
