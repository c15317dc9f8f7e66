/*
 * Request body carrying install, refresh token and user identifiers for token refresh.
 */
package com.talmeza.android.model

data class RefreshTokenRequest (
  val InstallId: String,
  val RefreshToken: String,
  val UserId: String)
