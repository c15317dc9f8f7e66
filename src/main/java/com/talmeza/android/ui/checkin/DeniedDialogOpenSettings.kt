/*
 * Function object that forwards each invocation to the wrapped open-settings callback.
 */
package com.talmeza.android.ui.checkin

internal class DeniedDialogOpenSettings(private val onOpenSettings: () -> Unit) : () -> Unit {
    override fun invoke() {
        onOpenSettings()
    }
}
