/*
 * Describes one home feed card as an immutable value tagged by its kind.
 */
package com.fenvovel.mryq.ui.feature.home

/**
 * Only cardId and kind are required; other fields default to null or empty.
 */
data class HomeFeedCardItem(
    val cardId: String,
    val kind: HomeFeedCardKind,
    val title: String? = null,
    val subtitle: String? = null,
    val body: String? = null,
    val leadText: String? = null,
    val coverUrl: String? = null,
    val payload: Map<String, String> = emptyMap(),
    val buttons: List<HomeFeedCardButton> = emptyList(),
    val textReply: String? = null,
    val recommendedActivities: List<HomeRecommendedActivityItem> = emptyList(),
)
