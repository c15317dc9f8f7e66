/*
 * Token-refresh reply carrying a new auth token, refresh token and expiry.
 */
package com.talmeza.android.model

data class RefreshTokenResponse (
  val authToken: String,
  val refreshToken: String,
  val refreshTokenExpiry: String)
