/*
 * Draws a full-width header row: a white Cancel button at the start, the delivery title in the
 * middle and a Done button at the end. The caller supplies both click handlers, and the row only
 * forwards taps to them, holding no state of its own.
 */
package com.talmeza.android.ui.checkin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.talmeza.android.R

@Composable 
fun CheckinTopBar(
	onCancelClicked:() -> Unit,
	onDoneClicked:() -> Unit,
) {

	// SpaceBetween pushes the two buttons to the edges and leaves the title between them; the zero
	// start and end padding adds no inset.
	Row(
		modifier = Modifier
			.fillMaxWidth()
			.background(colorResource(id = R.color.checkin_page_top_bar))
			.padding(start = 0.dp, end = 0.dp),
		horizontalArrangement = Arrangement.SpaceBetween,
		verticalAlignment = Alignment.Top
	) {

		TextButton(
			onClick = onCancelClicked,
		) {
			Text(
				text = stringResource(R.string.cancel),
				color = Color.White
			)
		}

		Text(
			text = stringResource(R.string.txtDelivery),
			modifier = Modifier.padding(10.dp),
			color = Color.White,
			textAlign = TextAlign.Center
		)

		TextButton(
			onClick = onDoneClicked,
		) {
			Text(
				text = stringResource(R.string.txtDone),
				color = Color.White
			)
		}
	}
}


/**
 * Both handlers are empty, so taps do nothing in the preview.
 */
@Preview(showBackground = true)
@Composable
private fun Preview_CheckinTopBar() {
	CheckinTopBar(
		onCancelClicked = {},
		onDoneClicked = {},
	)
}
