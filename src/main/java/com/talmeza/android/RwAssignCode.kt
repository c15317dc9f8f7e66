/*
 * Integer codes for an assignment that is rejected, assigned or pending.
 */
package com.talmeza.android

enum class RwAssignCode(val code: Int) {
  Rejected(-1),
  Assigned(0),
  Pending(1)
}
