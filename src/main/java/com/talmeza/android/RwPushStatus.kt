/*
 * Push delivery statuses, with negative integer codes for error and gone.
 */
package com.talmeza.android

enum class RwPushStatus(val status: Int) {
  Error(-2),
  Gone(-1),
  Sent(0),
  Delivered(1),
  Opened(2)
}
