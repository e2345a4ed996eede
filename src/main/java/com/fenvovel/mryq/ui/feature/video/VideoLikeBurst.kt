/*
 * Describes one like burst: an id, its Offset and a tilt in degrees.
 */
package com.fenvovel.mryq.ui.feature.video

import androidx.compose.ui.geometry.Offset

data class VideoLikeBurst(
    val id: Int,
    val offset: Offset,
    val rotation: Float
)
