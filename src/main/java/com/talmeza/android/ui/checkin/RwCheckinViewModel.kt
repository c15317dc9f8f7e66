/*
 * Keeps the check-in screen's state in one RwCheckinUIState, exposed to the UI only as a read-only
 * StateFlow, while the comment text sits in separate Compose state. Each public method changes one
 * field through update and copy, so every other flag, photo and signature carries over unchanged.
 * isToExit combines photos, signature and comment to choose between leaving at once and raising
 * cancelCheckIn. hideCancelCheckIn clears that flag again, as hidePhotoError clears the one set by
 * showPhotoError.
 */
package com.talmeza.android.ui.checkin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class RwCheckinViewModel: ViewModel() {

    private val _uiState = MutableStateFlow(RwCheckinUIState())
    val uiState = _uiState.asStateFlow()

    /**
     * Kept outside the state flow, but isToExit still reads it, so comment text alone is enough to
     * require confirmation.
     */
    var checkInComment by mutableStateOf("")
        private set

    init {
        _uiState.value = RwCheckinUIState(
            showDenied = false
        )
    }

    fun isToShowCamera(isTo: Boolean) {
        _uiState.update {
            it.copy(showCamera = isTo)
        }
    }

    // Exit directly when nothing was entered; otherwise ask for confirmation first.
    fun isToExit(): Boolean {
        // Example: one photo, no signature, empty comment gives false and sets cancelCheckIn; with
        // all three empty it returns true and leaves the state untouched.
        return if (
            _uiState.value.capturedPhotos.isEmpty() &&
            _uiState.value.capturedSignature == null &&
            checkInComment.isEmpty()) {
            true
        } else {
            _uiState.update {
                it.copy(cancelCheckIn = true)
            }
            false
        }
    }

    fun isToDeniedMessage(isTo: Boolean) {
        _uiState.update {
            it.copy(showDenied = isTo)
        }
    }

    fun updateCheckInComment(comment: String) {
        checkInComment = comment
    }

    fun updateCapturedPhotos(photoFile: File) {
        // The add mutates the SnapshotStateList itself, so the copy holds the same list instance,
        // and Compose readers of that list see the new file.
        _uiState.update { checkInState ->
            checkInState.capturedPhotos.add(photoFile)
            checkInState.copy(capturedPhotos = checkInState.capturedPhotos)
        }
    }

    fun updateCapturedSignature(signature: File) {
        _uiState.update {
            it.copy(capturedSignature = signature)
        }
    }

    fun isToShowGallery(isTo: Boolean) {
        _uiState.update {
            it.copy(showGallery = isTo)
        }
    }

    fun showPhotoError() {
        _uiState.update {
            it.copy(showPhotoError = true)
        }
    }

    fun hidePhotoError() {
        _uiState.update {
            it.copy(showPhotoError = false)
        }
    }

    fun hideCancelCheckIn() {
        _uiState.update {
            it.copy(cancelCheckIn = false)
        }
    }

    fun isToShowChooseGalleryCamera(isTo: Boolean) {
        _uiState.update {
            it.copy(showChooseGalleryCamera = isTo)
        }
    }

}
