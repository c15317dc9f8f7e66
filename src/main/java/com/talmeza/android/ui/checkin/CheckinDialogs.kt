/*
 * Defines four check-in confirmation dialogs that share one pattern: each renders an AlertDialog
 * only while the caller's MutableState<Boolean> is true. Every button and every outside dismissal
 * first sets that state to false, then runs its callback, so the dialog disappears on the next
 * recomposition even if the callback does nothing. The caller owns the flag and reopens a dialog
 * by setting it true again. Each dialog has a matching preview that starts with the flag already
 * true.
 */
package com.talmeza.android.ui.checkin

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.talmeza.android.R

/**
 * Offers the camera in the confirm slot and photo browsing in the dismiss slot. onDismissed runs
 * only for back presses or taps outside the dialog, not for either button.
 */
@Composable
fun AddAnotherPhotoDialog(
    toShow: MutableState<Boolean>,
    onBrowsePhotoClicked: () -> Unit = {},
    onLaunchCameraClicked: () -> Unit = {},
    onDismissed: () -> Unit = {}
) {
    // When the flag is false, nothing is composed, so AlertDialog leaves the screen without any
    // explicit close call.
    if (toShow.value) {
        AlertDialog(
            onDismissRequest = {
                toShow.value = false
                onDismissed()
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        toShow.value = false
                        onLaunchCameraClicked()
                    }) {
                    // The confirm button clears the flag before calling onLaunchCameraClicked, so
                    // the dialog is already closed if the callback opens the camera or starts a
                    // permission request.
                    Text(text = stringResource(R.string.camera))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        toShow.value = false
                        onBrowsePhotoClicked()
                    }) {
                    Text(text = stringResource(id = R.string.browse))
                }
            },
            title = { Text(text = stringResource(id = R.string.add_another_photo)) },
            containerColor = Color.White
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun Preview_AddAnotherPhotoDialog() {
    // The flag starts as true so the preview shows the dialog open. Closing it in interactive
    // preview sets the flag to false for that preview only.
    val toShow = remember { mutableStateOf(true) }
    AddAnotherPhotoDialog(toShow)
}

/**
 * Intended for after camera permission is refused. The confirm slot leads to settings, and Cancel
 * has its own callback, separate from onDismissed for back presses or taps outside.
 */
@Composable
fun CameraDeniedDialog(
    toShow: MutableState<Boolean>,
    onCancelClicked: () -> Unit = {},
    onOpenSettingsClicked: () -> Unit = {},
    onDismissed: () -> Unit = {},
) {
    if (toShow.value) {
        AlertDialog(
            onDismissRequest = {
                toShow.value = false
                onDismissed()
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        toShow.value = false
                        onOpenSettingsClicked()
                    }) {
                    Text(text = stringResource(R.string.open_settings))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        toShow.value = false
                        onCancelClicked()
                    }) {
                    Text(text = stringResource(id = R.string.cancel))
                }
            },
            title = { Text(text = stringResource(id = R.string.camera_permission_denied)) },
            containerColor = Color.White
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun Preview_CameraDeniedDialog() {
    val toShow = remember { mutableStateOf(true) }
    CameraDeniedDialog(toShow)
}


/**
 * Keep editing sits in the confirm slot and Discard in the dismiss slot, so the primary button is
 * the one that keeps the check-in.
 */
@Composable
fun CancelCheckinDialog(
    toShow: MutableState<Boolean>,
    onDiscardClicked: () -> Unit = {},
    onKeepEditingClicked: () -> Unit = {},
    onDismissed: () -> Unit = {}
) {
    if (toShow.value) {
        AlertDialog(
            onDismissRequest = {
                toShow.value = false
                onDismissed()
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        toShow.value = false
                        onKeepEditingClicked()
                    }) {
                    Text(text = stringResource(R.string.keep_editing))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        toShow.value = false
                        onDiscardClicked()
                    }) {
                    // Only this button calls onDiscardClicked, so closing the dialog in any other
                    // way never discards.
                    Text(text = stringResource(id = R.string.discard))
                }
            },
            title = { Text(text = stringResource(id = R.string.cancel_checkin)) },
            containerColor = Color.White
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun Preview_CancelCheckinDialog() {
    val toShow = remember { mutableStateOf(true) }
    CancelCheckinDialog(toShow)
}

/**
 * Has only a confirm button; the title is fixed to the saving error and carries no detail about
 * the failure.
 */
@Composable
fun ErrorMessageDialog(
    toShow: MutableState<Boolean>,
    onOkClick: () -> Unit = {},
    onDismissed: () -> Unit = {},
) {
    if (toShow.value) {
        AlertDialog(
            onDismissRequest = {
                toShow.value = false
                onDismissed()
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        toShow.value = false
                        onOkClick()
                    }) {
                    Text(text = stringResource(R.string.ok))
                }
            },
            title = { Text(text = stringResource(id = R.string.error_saving_checkin)) },
            containerColor = Color.White
        )
    }
}

/**
 * Previews the single-button layout with no dismiss button shown.
 */
@Preview(showBackground = true)
@Composable
private fun Preview_ErrorMessageDialog() {
    val toShow = remember { mutableStateOf(true) }
    ErrorMessageDialog(toShow)
}
