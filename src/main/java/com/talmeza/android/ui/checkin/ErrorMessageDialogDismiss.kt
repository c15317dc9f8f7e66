/*
 * Function object that forwards each invocation to the wrapped error-dismiss callback.
 */
package com.talmeza.android.ui.checkin

internal class ErrorMessageDialogDismiss(private val onDismiss: () -> Unit) : () -> Unit {
    override fun invoke() {
        onDismiss()
    }
}
