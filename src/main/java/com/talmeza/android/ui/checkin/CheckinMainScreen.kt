/*
 * Builds the check-in screen for a stop as one scrollable column: a top bar with cancel and done
 * actions, then a padded area with the stop's items card, an optional photo section and a comments
 * field. The screen keeps no state of its own. Data arrives as parameters and every user action
 * leaves through a callback, so the caller holds the photos and comments and must pass updated
 * values back in. Three previews render the screen with different proof-of-delivery settings.
 */
package com.talmeza.android.ui.checkin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.talmeza.android.R
import com.talmeza.android.model.RwStop
import java.io.File

/**
 * Typed comments only appear once the caller stores the value from onCommentsUpdated and
 * recomposes this screen with it.
 */
@Composable
fun CheckinOverallScreen(
    podEnabled: Boolean,
    stop: RwStop,
    collectedPhotos: List<File>,
    collectedSignature: File?,
    comments: String,
    onCancelClicked: () -> Unit,
    onDoneClicked: () -> Unit,
    onAddPhotoClicked: (PhotoSource) -> Unit,
    onCommentsUpdated: (String) -> Unit,
) {
    // The scroll is on the outer column, so the top bar scrolls away with the content rather than
    // staying pinned.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .height(IntrinsicSize.Max)
            .padding(start = 0.dp, end = 0.dp)
    ) {
        // Both buttons forward straight to the caller's callbacks without doing anything else.
        CheckinTopBar(
            onCancelClicked = onCancelClicked,
            onDoneClicked = onDoneClicked
        )
        // The background and padding are on this inner column, so the top bar above it gets
        // neither.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .background(colorResource(R.color.colorBackground))
                .padding(
                    start = dimensionResource(R.dimen.padding_horizontal_checkin),
                    top = dimensionResource(R.dimen.padding_vertical_checkin),
                    end = dimensionResource(R.dimen.padding_horizontal_checkin),
                    bottom = dimensionResource(R.dimen.padding_vertical_checkin)
                )
        ) {
            RwItemsCard(stop = stop)
            // Padding on an empty Spacer adds 16dp on each side, which gives a 32dp vertical gap
            // between the items card and the next section.
            Spacer(modifier = Modifier.padding(16.dp))
            // The photo section needs both flags. For example, podEnabled false with podPhoto true
            // hides it.
            if(podEnabled && stop.podPhoto) {
                CheckinPhotoSection(
                    collectedPhotos = collectedPhotos,
                    onAddPhotoClicked = onAddPhotoClicked
                )
            }
            // The comments section shows whatever the POD settings are.
            CheckinCommentsSection(
                comments = comments,
                onCommentsUpdated = onCommentsUpdated
            )
        }
    }
}

/**
 * Both flags are true, so the photo section renders with an empty photo list.
 */
@Preview( name = "POD enabled, item, note, photo req", showBackground = true)
@Composable
private fun Preview_CheckinOverallScreen_PodEnabled_ItemNotePhot() {
    val stop = RwStop().apply {
        itemToDeliver = "Yellow box"
        _note = "Let the box"
        podPhoto = true
    }
    CheckinOverallScreen(
        podEnabled = true,
        stop = stop,
        onCancelClicked = {},
        onDoneClicked = {},
        onAddPhotoClicked = {}, onCommentsUpdated = {},
        comments = "",
        collectedPhotos = listOf(),
        collectedSignature = null,
    )
}

/**
 * podPhoto is not set here, so whether photos show depends on RwStop's default value.
 */
@Preview( name = "POD enabled, item, note, no photo req", showBackground = true)
@Composable
private fun Preview_CheckinOverallScreen_PodEnabled_ItemNoteNoPhoto() {
    val stop = RwStop().apply {
        itemToDeliver = "Yellow box"
        _note = "Let the box"
    }
    CheckinOverallScreen(
        podEnabled = true,
        stop = stop,
        onCancelClicked = {}
    , onDoneClicked = {}, onAddPhotoClicked = {}, onCommentsUpdated = {},
        comments = "",
        collectedPhotos = listOf(),
        collectedSignature = null
    )
}
/**
 * The stop asks for a photo but POD is disabled, which shows the podEnabled check hiding the photo
 * section.
 */
@Preview( name = "photo does not show when pod disabled", showBackground = true)
@Composable
private fun Preview_CheckinOverallScreen_PodDisabled_ItemNotePhoto() {
    val stop = RwStop().apply {
        itemToDeliver = "Yellow box"
        _note = "Let the box"
        podPhoto = true
    }
    CheckinOverallScreen(
        podEnabled = false,
        stop = stop,
        onCancelClicked = {},
        onDoneClicked = {},
        onAddPhotoClicked = {}, onCommentsUpdated = {},
        comments = "",
        collectedPhotos = listOf(),
        collectedSignature = null,
    )
}
