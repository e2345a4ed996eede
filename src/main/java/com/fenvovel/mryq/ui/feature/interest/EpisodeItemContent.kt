package com.fenvovel.mryq.ui.feature.interest

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Item content for the episode list: shows an [EpisodeCard] for the episode at the given index.
 */
@Suppress("UNUSED")
private class EpisodeItemContent(private val items: List<EpisodeItem>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index is looked up in the list given at construction; an index past its end throws.
        EpisodeCard(items[index])
    }
}
