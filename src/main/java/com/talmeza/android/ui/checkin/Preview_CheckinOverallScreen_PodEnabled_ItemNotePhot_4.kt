/*
 * Singleton function taking a String; invoke discards the argument entirely.
 */
package com.talmeza.android.ui.checkin

internal object Preview_CheckinOverallScreen_PodEnabled_ItemNotePhot_4 : Function1<String, Unit> {
    override operator fun invoke(it: String) {}
}
