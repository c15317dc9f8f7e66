/*
 * Wraps one integer id as a push token, so two tokens are equal exactly when their ids match.
 */
package com.talmeza.android.model.pushToken

data class RwPushToken(val id: Int)
