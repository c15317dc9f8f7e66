/*
 * Shows a delivery stop's item and note as a Compose card, and renders each section only when its
 * string on the RwStop is non-null and non-empty. The item section is a label heading followed by
 * the item text. The note section is a white rounded box holding the note. The private previews
 * feed RwStop objects with different fields filled, to show each combination of present and absent
 * data.
 */
package com.talmeza.android.ui.checkin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talmeza.android.R
import com.talmeza.android.model.RwStop

/**
 * Stacks the item section above the note section, aligned to the start edge. If both strings are
 * null or empty, the Column emits no children at all.
 */
@Composable
fun RwItemsCard(stop: RwStop) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // isNullOrEmpty treats null and "" the same, so the heading never appears without item
        // text. A whitespace-only string such as " " still passes and is drawn.
        if (!stop.itemToDeliver.isNullOrEmpty()) {
            Text(
                text = stringResource(id = R.string.txtItem),
                modifier = Modifier.padding(8.dp),
                style = TextStyle(
                    color = colorResource(id = R.color.blue_text_color),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            )
            Text(
                text = stop.itemToDeliver,
                modifier = Modifier.padding(8.dp),
                style = TextStyle(
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal
                )
            )
        }
        if (!stop._note.isNullOrEmpty()) {
            // The corner radius comes from a dimension resource and the box fills the width, so a
            // long note wraps inside the white card with 16dp of inner padding.
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier
                    .background(
                        color = Color.White,
                        shape = RoundedCornerShape(
                            CornerSize(
                                dimensionResource(
                                    id = R.dimen.rounded_corner_shape
                                )
                            )
                        )
                    )
                    .fillMaxWidth()
            ) {
                Text(text = stop._note, modifier = Modifier.padding(16.dp))
            }
        }
    }
}

@Preview(showBackground = true, name = "all data")
@Composable
private fun Preview_RwItemsCard_AllData() {
    // Fields are assigned after construction, so each preview sets only what its case needs.
    val test = RwStop()
    test.itemToDeliver = "Yellow box"
    test._note = "Let the box"
    RwItemsCard(stop = test)
}

@Preview(showBackground = true, name = "long data")
@Composable
private fun Preview_RwItemsCard_LongData() {
    val test = RwStop()
    // Very long strings check that both sections wrap rather than clip.
    test.itemToDeliver = "lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots of boxes"
    test._note = "Leave all the lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots of boxes"
    RwItemsCard(stop = test)
}

@Preview(showBackground = true, name = "note only")
@Composable
private fun Preview_RwItemsCard_NoteOnly() {
    val test = RwStop()
    // With only the note set, the heading and item text are skipped and only the white card shows.
    test._note = "Leave the box on the front porch and ring the doorbell"
    RwItemsCard(stop = test)
}

@Preview(showBackground = true, name = "blank data")
@Composable
private fun Preview_RwItemsCard_BlankData() {
    val test = RwStop()
    // Empty strings take the same path as null, so nothing is rendered.
    test.itemToDeliver = ""
    test._note = ""
    RwItemsCard(stop = test)
}

@Preview(showBackground = true, name = "no data")
@Composable
private fun Preview_RwItemsCard_NoData() {
    // Nothing is assigned here, so what renders depends on the default values of RwStop's fields.
    val test = RwStop()
    RwItemsCard(stop = test)
}
