/*
 * Singleton zero-argument function; calling it has no effect and returns Unit.
 */
package com.talmeza.android.ui.checkin

internal object Preview_CheckinOverallScreen_PodEnabled_ItemNoteNoPhoto_2 : Function0<Unit> {
    override operator fun invoke() {}
}
