/*
 * Holds display data for one episode: its title, duration text and optional cover.
 */
package com.fenvovel.mryq.ui.feature.interest

data class EpisodeItem(
    val title: String,
    val duration: String,
    val coverUrl: String? = null,
)
