/*
 * Draws one image cell of a lazy row with Coil, clipped to rounded corners and cropped, using
 * coverPainter while loading and on error. The shown URL comes from items, but a tap passes
 * validUrls and the same index to FeedImagePreviewState.show, which trims URLs, drops blank ones
 * and clamps the index.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage

/**
 * One cell of a previewable image row; tapping it opens the preview
 * at this cell's position in [validUrls].
 */
@Composable
internal fun LazyItemScope.PreviewableImageItem(
    items: List<String>,
    index: Int,
    imageSize: Dp,
    cornerRadius: Dp,
    state: FeedImagePreviewState,
    validUrls: List<String>,
    coverPainter: Painter,
) {
    val imageUrl = items[index]
    AsyncImage(
        model = imageUrl,
        contentDescription = null,
        modifier = Modifier
            .size(imageSize)
            .clip(RoundedCornerShape(cornerRadius))
            .clickable(
                onClick = remember(state, validUrls, index) {
                    {
                        // The lambda is remembered with state, validUrls and index as keys, so a
                        // new one is built only when one of them changes.
                        state.show(validUrls, index)
                    }
                },
            ),
        placeholder = coverPainter,
        error = coverPainter,
        contentScale = ContentScale.Crop,
    )
}
