package com.talmeza.android.network

/**
 * The outcome of a request, Success or Error. It has no members; it is sealed so that a `when`
 * over those two needs no else branch.
 */
sealed interface Resource<T>
