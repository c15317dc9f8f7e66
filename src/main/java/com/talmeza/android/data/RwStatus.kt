/*
 * Three states for a result: success, error or loading.
 */
package com.talmeza.android.data

enum class RwStatus {
  SUCCESS,
  ERROR,
  LOADING
}
