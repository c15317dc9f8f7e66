/*
 * Wraps Compose content in a Material 3 theme. The dark colour scheme takes primary, secondary,
 * background and surface from the app's colour resources, and every other colour role keeps the
 * darkColorScheme default.
 */
package com.talmeza.android.ui.utils

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.talmeza.android.R

/**
 * Compose theme of the app's Compose screens: Material 3 with the app's colours on a dark scheme,
 * since those screens draw white text on the app background.
 */
@Composable
fun RwAndroidTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = colorResource(R.color.colorPrimary),
            secondary = colorResource(R.color.colorAccent),
            background = colorResource(R.color.colorBackground),
            surface = colorResource(R.color.colorLightSurface),
        ),
        content = content
    )
}
