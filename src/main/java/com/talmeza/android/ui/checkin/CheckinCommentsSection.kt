/*
 * Draws the check-in comments block: a white label, a small gap, then a full-width bordered text
 * field. The field is controlled, so each keystroke goes to onCommentsUpdated and only shows once
 * the caller passes the new text back as comments.
 */
package com.talmeza.android.ui.checkin

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talmeza.android.R

/**
 * Comments section of the check-in. Stateless: the text comes from the caller and every edit is
 * reported back through onCommentsUpdated.
 */
@Composable
fun CheckinCommentsSection(
    comments: String,
    onCommentsUpdated: (String) -> Unit,
) {
    Text(
        text = stringResource(R.string.txtCheckInComments),
        style = TextStyle(color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Normal)
    )
    // A Spacer has no content of its own, so 4dp of padding on every side leaves an 8dp gap below
    // the label.
    Spacer(modifier = Modifier.padding(4.dp))

    // Padding comes after the border in the chain, so it insets the text 8dp from the border's
    // start and top only; the box is at least 100dp tall and grows with the text.
    BasicTextField(
        value = comments,
        onValueChange = onCommentsUpdated,
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 100.dp)
            .border(width = 1.dp, color = Color.White)
            .padding(start = 8.dp, top = 8.dp),
        cursorBrush = SolidColor(Color.White),
        textStyle = LocalTextStyle.current.copy(color = Color.White, textAlign = TextAlign.Start)
    )
}
