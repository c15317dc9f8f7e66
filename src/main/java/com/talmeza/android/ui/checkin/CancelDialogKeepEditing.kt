/*
 * Function object that forwards each invocation to the wrapped keep-editing callback.
 */
package com.talmeza.android.ui.checkin

internal class CancelDialogKeepEditing(private val keepEditing: () -> Unit) : () -> Unit {
    override fun invoke() {
        keepEditing()
    }
}
