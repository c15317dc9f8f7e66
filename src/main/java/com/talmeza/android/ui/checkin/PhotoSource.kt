/*
 * Names where a check-in photo comes from: camera, gallery, or not specified.
 */
package com.talmeza.android.ui.checkin

enum class PhotoSource {
	CAMERA,
	GALLERY,
	NOT_SPECIFIED,
}
