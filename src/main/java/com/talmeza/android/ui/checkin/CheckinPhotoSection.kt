/*
 * Renders the photo step of a check-in as a 300dp rounded card. The card shows an add-photo prompt
 * when no photo files are held, or a horizontally scrolling strip of those files otherwise.
 * CheckinPhotoSection chooses the card from whether the list is empty. It routes every button
 * press into one callback tagged with a PhotoSource, so the caller owns the file list and the
 * capture flow. Both cards share the same height, clip shape and surface color, so switching
 * between them keeps the section the same height.
 */
package com.talmeza.android.ui.checkin

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.talmeza.android.R
import java.io.File

/// Photo section of the check-in.
///
/// Hosts the `RWPhotoCard` camera/gallery prompt (when `collectedPhotos` is empty) or the
/// `RWShowImageCard` captured-photo strip (when photos exist).
@Composable
fun CheckinPhotoSection(
    collectedPhotos: List<File>,
    onAddPhotoClicked: (PhotoSource) -> Unit,
) {
    // The branch is re-evaluated on each recomposition, so the card switches as soon as the caller
    // passes a new list: going from zero files to one replaces the prompt with the strip.
    if (collectedPhotos.isEmpty()) {
        RWPhotoCard(
            onCameraClicked = { onAddPhotoClicked(PhotoSource.CAMERA) },
            onGalleryClicked = { onAddPhotoClicked(PhotoSource.GALLERY) },
        )
    } else {
        // This card offers no camera or gallery choice, so its button reports NOT_SPECIFIED and
        // leaves the choice of source to the caller.
        RWShowImageCard(
            capturedImages = collectedPhotos,
            onAddAnotherClicked = { onAddPhotoClicked(PhotoSource.NOT_SPECIFIED) },
        )
    }
    // Padding on an unsized Spacer is added on both sides, so this spacer measures 16dp in each
    // direction and leaves that gap after the card.
    Spacer(Modifier.padding(8.dp))
}

@Preview(showBackground = true)
@Composable
private fun Preview_CheckinPhotoSection_NoPhotos() {
    // An empty list selects the prompt card.
    CheckinPhotoSection(collectedPhotos = emptyList(), onAddPhotoClicked = {})
}

@Preview(showBackground = true)
@Composable
private fun Preview_CheckinPhotoSection_WithPhotos() {
    val photoFile = File("")
    // One element is enough to select the strip branch; the file itself is only handed to the
    // image loader.
    CheckinPhotoSection(collectedPhotos = listOf(photoFile), onAddPhotoClicked = {})
}

/// Add-photo card with camera + gallery buttons.
@Composable
fun RWPhotoCard(
    onCameraClicked: () -> Unit,
    onGalleryClicked: () -> Unit,
) {
    // SpaceBetween puts the illustration at the top and the button group at the bottom, with the
    // title in the remaining space. The 8dp vertical padding sits inside the clipped background.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(300.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(colorResource(R.color.colorLightSurface))
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null contentDescription marks the illustration as decorative for accessibility
        // services.
        Image(
            painter = painterResource(R.drawable.ic_take_photo),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        )

        Text(
            text = stringResource(R.string.txtAddPhoto),
            style = TextStyle(
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Normal,
            ),
        )

        // Nesting the buttons and the "or" label in their own Column makes SpaceBetween treat them
        // as a single child, so they stay together at the bottom.
        Column(
            modifier = Modifier.padding(bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The fixed 280dp width minus 64dp of horizontal padding on each side leaves 152dp of
            // content width. After the 24dp icon and the 8dp gap, the label gets 120dp, so longer
            // translations have little room.
            Button(
                onClick = onCameraClicked,
                modifier = Modifier.size(280.dp, 40.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(R.color.light_blue),
                ),
                contentPadding = PaddingValues(horizontal = 64.dp, vertical = 8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(R.drawable.ic_camera),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.btnPhotoTakeACamera),
                        style = TextStyle(
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Normal,
                        ),
                    )
                }
            }

            Text(
                text = stringResource(R.string.txtOr),
                modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
                style = TextStyle(
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                ),
            )

            // Styled the same as the camera button, so the two match visually; only the icon, the
            // label and the callback differ.
            Button(
                onClick = onGalleryClicked,
                modifier = Modifier.size(280.dp, 40.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(R.color.light_blue),
                ),
                contentPadding = PaddingValues(horizontal = 64.dp, vertical = 8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(R.drawable.ic_small_outline_photo),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.btnPhotoGallery),
                        style = TextStyle(
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Normal,
                        ),
                    )
                }
            }
        }
    }
}

/// Captured-photo preview card with a button to add another photo.
@Composable
fun RWShowImageCard(
    capturedImages: List<File>,
    onAddAnotherClicked: () -> Unit,
) {
    // Uses the same outer modifiers as RWPhotoCard so the section height does not change when the
    // first photo arrives. Start alignment keeps the title and list on the left.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(300.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(colorResource(R.color.colorLightSurface))
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = stringResource(R.string.txtPhoto),
                style = TextStyle(
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                ),
            )
            // The 16dp checkmark is offset 4dp down to line up with the 16sp title beside it.
            // Unlike the decorative images, it has a content description.
            Image(
                painter = painterResource(R.drawable.check_circle_outline),
                contentDescription = stringResource(R.string.contentDescriptionPodCheckmark),
                modifier = Modifier
                    .padding(start = 8.dp, top = 4.dp)
                    .height(16.dp)
                    .width(16.dp),
            )
        }

        Divider(
            modifier = Modifier.padding(start = 8.dp, top = 8.dp),
            color = Color.Gray,
            thickness = 2.dp,
        )

        // LazyRow composes only the visible thumbnails, so a long list scrolls horizontally and
        // does not grow the fixed-height card.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 20.dp),
        ) {
            // Each item remembers its own Coil painter keyed on the File, so the image loads
            // asynchronously and is not reloaded on every recomposition.
            items(capturedImages) { imageFile ->
                val selectedImage = rememberAsyncImagePainter(imageFile)
                // The padding comes after width and height, so the 8dp insets are taken from the
                // 100x150dp box, which leaves 92x142dp for the drawn image.
                Image(
                    painter = selectedImage,
                    contentDescription = stringResource(R.string.contentDescriptionYourPhoto),
                    modifier = Modifier
                        .width(100.dp)
                        .height(150.dp)
                        .padding(start = 8.dp, top = 8.dp),
                )
            }
        }

        Divider(
            modifier = Modifier.padding(start = 8.dp, top = 8.dp),
            color = Color.Gray,
            thickness = 2.dp,
        )
        // align(Alignment.End) overrides the Column's Start alignment for this child only, which
        // pushes the button to the right edge.
        TextButton(
            onClick = onAddAnotherClicked,
            modifier = Modifier
                .padding(end = 8.dp, bottom = 4.dp)
                .align(Alignment.End),
        ) {
            // TextAlign.End only matters if the label wraps inside the button; a single line
            // already sits right because the button itself is end-aligned.
            Text(
                text = stringResource(R.string.btnAddAnother),
                fontSize = 14.sp,
                textAlign = TextAlign.End,
                color = Color.White,
                fontWeight = FontWeight.Normal,
            )
        }
    }
}
