/*
 * Deletes the current state's captured signature file, when present, and each captured photo file.
 */
package com.talmeza.android.ui.checkin

import androidx.compose.runtime.State

internal suspend fun clearCapturedFiles(checkinUiState: State<RwCheckinUIState>) {
    checkinUiState.value.capturedSignature?.delete()
    checkinUiState.value.capturedPhotos.forEach { photo ->
        photo.delete()
    }
}
