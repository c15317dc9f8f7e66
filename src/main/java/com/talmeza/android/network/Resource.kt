package com.talmeza.android.network

/**
 * A marker interface with no members, so it adds no behavior.
 */
interface Resource<T>
