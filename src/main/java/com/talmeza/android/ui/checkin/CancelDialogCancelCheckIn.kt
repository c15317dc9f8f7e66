/*
 * Function object that forwards each invocation to the wrapped cancel-check-in callback.
 */
package com.talmeza.android.ui.checkin

internal class CancelDialogCancelCheckIn(private val cancelCheckIn: () -> Unit) : () -> Unit {
    override fun invoke() {
        cancelCheckIn()
    }
}
