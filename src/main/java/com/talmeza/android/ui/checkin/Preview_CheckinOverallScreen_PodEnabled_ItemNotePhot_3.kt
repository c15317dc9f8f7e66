/*
 * Singleton function accepting a PhotoSource, ignoring it, and returning Unit.
 */
package com.talmeza.android.ui.checkin

internal object Preview_CheckinOverallScreen_PodEnabled_ItemNotePhot_3 : Function1<PhotoSource, Unit> {
    override operator fun invoke(it: PhotoSource) {}
}
