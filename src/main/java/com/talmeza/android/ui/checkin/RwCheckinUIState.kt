/*
 * Immutable snapshot of the check-in screen's dialog and screen flags, the captured photo files
 * and the optional signature file, all defaulting to hidden or empty.
 */
package com.talmeza.android.ui.checkin

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

data class RwCheckinUIState(
    val showCamera: Boolean = false,
    val showGallery: Boolean = false,
    val showDenied: Boolean = false,
    val cancelCheckIn: Boolean = false,
    val showPhotoError: Boolean = false,
    val showChooseGalleryCamera: Boolean = false,
    val capturedPhotos: SnapshotStateList<File> = mutableStateListOf(),
    val capturedSignature: File? = null,
)
