package com.talmeza.android.ui.checkin

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import coil.compose.rememberImagePainter

import java.io.File

/**
 * The item content lambda param in [LazyListScope.items]
 * for the captured photos.
 *
 * @property items list of files that need to be loaded into image views
 */
internal class RwShowImageCardItemContent(private val items: List<File>) {


    /**
     * [Composable] that shows the photo at the given index as a fixed-size image
     * within a row.
     *
     * @param index index of the current image view
     */
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // index must be within items, or the lookup throws.
        val itemPhoto = items[index]

        // Coil loads the file asynchronously, so the image may stay empty until loading ends.
        val imageState = rememberImagePainter(
            data = itemPhoto
        )

        // Padding comes after the size, so the picture fits in 92 by 142 dp of the fixed 100 by
        // 150 dp.
        Image(
            painter = imageState,
            contentDescription = null,
            modifier = Modifier
                .width(100.dp)
                .height(150.dp)
                .padding(start = 8.dp, top = 8.dp),
        )
    }

}
