/*
 * Function object that forwards each invocation to the wrapped browse-photo callback.
 */
package com.talmeza.android.ui.checkin

internal class AddAnotherPhotoDialogBrowsePhoto(private val browsePhoto: () -> Unit): () -> Unit {
    override fun invoke() {
        browsePhoto()
    }
}
