/*
 * An Activity extension that asks the InputMethodManager, with no flags, to hide the keyboard tied
 * to the window of the focused view.
 */
package com.talmeza.android.ui.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Hides the soft keyboard. With no focused view, a throw-away view supplies the (null) token, so
 * the call is harmless.
 */
fun Activity.hideKeyboard() {
    val view = currentFocus ?: View(this)
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}
