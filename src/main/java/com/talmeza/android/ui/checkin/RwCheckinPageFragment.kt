package com.talmeza.android.ui.checkin

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.solviren.android.common.tracking.EventPublicationService
import com.solviren.android.common.tracking.TrackingEvent
import com.talmeza.android.tracking.RwEventData
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun copyFile(context: Context, from: Uri, to: File) {
	// The copy runs on the IO dispatcher, so callers on the main thread are not blocked.
	withContext(Dispatchers.IO) {
		// Throws if the resolver returns no stream for the URI.
		val inputStream = context.contentResolver.openInputStream(from)!!
		// use closes both streams even when the copy throws.
		inputStream.use { input ->
			FileOutputStream(to).use { output ->
				input.copyTo(output)
			}
		}
	}
}

/**
 * createTempFile puts random digits between prefix and suffix; a prefix under three characters
 * throws.
 */
private fun createImageFile(context: Context, imageFileName: String): File {
	// Create a temporary image file in the external cache directory
	return File.createTempFile(
		imageFileName,  /* prefix */
		".jpg",         /* suffix */
		context.externalCacheDir /* directory */
	)
}

private fun eventWithStateParameters(
	action: RwEventData.RwEventAction,
	checkinState: RwCheckinPageFragment.CheckinUiState
): TrackingEvent.Builder {
	// Only presence of signature and notes and the photo count are sent, never their content.
	val builder = TrackingEvent.Builder(action)
		.data(RwEventData.RwEventParam.CHECKIN_HAS_SIGNATURE, checkinState.collectedSignature != null)
		.data(RwEventData.RwEventParam.CHECKIN_HAS_NOTES, checkinState.comments.isNotEmpty())
		.data(RwEventData.RwEventParam.CHECKIN_NUM_PHOTOS, checkinState.collectedPhotos.size)

	return builder
}

private fun publishEventWithStateParameters(action: RwEventData.RwEventAction, checkinState: RwCheckinPageFragment.CheckinUiState) {
	EventPublicationService.publish(eventWithStateParameters(action, checkinState))
}

private fun Activity.setStatusBarColor(@ColorRes color: Int) {
	// The window needs a resolved colour value, not a resource id.
	this.window.statusBarColor = ContextCompat.getColor(this, color)
}
