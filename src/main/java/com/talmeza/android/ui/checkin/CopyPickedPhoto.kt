/*
 * Copies a photo the user picked from its URI into a freshly named local image file, then adds
 * that file to the view model's captured photos. If the copy throws, it logs, publishes a
 * photo-error-shown event, shows the photo error and returns, leaving the captured photos
 * unchanged.
 */
package com.talmeza.android.ui.checkin

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.State

import com.solviren.android.common.tracking.EventPublicationService
import com.talmeza.android.data.RwLog
import com.talmeza.android.tracking.RwEventData

import java.util.UUID

/*
when the user picks a photo, copy it locally into a temporary image file.
 */
internal suspend fun copyPickedPhoto(
    context: Context,
    uri: Uri,
    checkinViewModel: RwCheckinViewModel,
    checkinUiState: State<RwCheckinUIState>
) {
    // A random UUID gives each copy a distinct file name.
    val outputFile = createImageFile(context, "photo-temp-${UUID.randomUUID()}")

    try {
        copyFile(context, uri, outputFile)
    } catch (e: Exception) {
        RwLog.log("RwCheckinPage", "unable to copy user photo locally", e, 0)
        EventPublicationService.publish(
            eventWithDefaultParameters(
                RwEventData.RwEventAction.CHECKIN_PHOTO_ERROR_SHOWN,
                checkinUiState.value,
                checkinViewModel
            )
        )
        checkinViewModel.showPhotoError()
        return
    }

    checkinViewModel.updateCapturedPhotos(outputFile)
}
