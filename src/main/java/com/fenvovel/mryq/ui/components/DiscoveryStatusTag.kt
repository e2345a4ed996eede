/*
 * Immutable value pairing a tag's label text with its background and text colours.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.ui.graphics.Color

internal data class DiscoveryStatusTag(
    val label: String,
    val backgroundColor: Color,
    val textColor: Color
)
