/*
 * Draws the image area of a square feed card for one SquareFeedItem: a cropped cover image filling
 * the box, a centered translucent play button when the item has video, and a badge in the
 * bottom-start corner when badge text is present. The class is called like a function from inside
 * a BoxWithConstraints content block, whose scope supplies maxHeight for the cover and the align
 * modifier for the badge. Layers paint in call order, so the badge sits above the play overlay,
 * which sits above the image.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.fenvovel.mryq.model.SquareFeedItem

internal class SquareRecommendationCardContent(
    private val item: SquareFeedItem
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Entering the caller's scope is what lets maxHeight and Modifier.align below resolve;
        // outside a BoxWithConstraintsScope neither is available.
        with(scope) {
            FeedCoverImage(
                url = item.coverUrl,
                modifier = Modifier.fillMaxSize(),
                height = maxHeight,
                scale = ContentScale.Crop
            )
            if (item.hasVideo) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Surface(
                        modifier = Modifier.size(40.dp),
                        shape = CircleShape,
                        color = Color.Black.copy(alpha = .35f)
                    ) {
                        // A 40dp circle minus 10dp padding on each side leaves the icon 20dp wide.
                        Icon(Icons.Default.PlayArrow, contentDescription = "视频", tint = Color.White, modifier = Modifier.padding(10.dp))
                    }
                }
            }
            // A null, empty or whitespace-only badge text draws no badge at all.
            item.badgeText?.takeIf { it.isNotBlank() }?.let { badge ->
                SquareFeedImageBadge(
                    badge = badge,
                    discoveryType = item.displayType,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 6.dp, bottom = 6.dp)
                )
            }
        }
    }
}
