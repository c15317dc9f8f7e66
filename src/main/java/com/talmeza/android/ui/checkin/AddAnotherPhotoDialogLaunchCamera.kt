/*
 * Function object that forwards each invocation to the wrapped launch-camera callback.
 */
package com.talmeza.android.ui.checkin

internal class AddAnotherPhotoDialogLaunchCamera(private val launchCamera: () -> Unit) : () -> Unit {
    override fun invoke() {
       launchCamera()
    }
}
