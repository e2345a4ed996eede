/*
 * Draws one cell of a lazy photo grid as a square, rounded, cropped image loaded from its URL.
 * Tapping the cell opens the shared preview state on the photos list at the same index.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.fenvovel.mryq.ui.components.FeedImagePreviewState

internal class ItemsIndexedContent(
    private val items: List<String>,
    private val previewState: FeedImagePreviewState,
    private val photos: List<String>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The grid's index must lie inside items, and the same index is passed to show on photos,
        // so both lists need the same order for a tap to preview the photo that was tapped.
        val photoUrl = items[index]
        AsyncImage(
            model = photoUrl,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .aspectRatio(1f)
                .clip(RoundedCornerShape(8.dp))
                .clickable { previewState.show(photos, index) },
        )
    }
}
