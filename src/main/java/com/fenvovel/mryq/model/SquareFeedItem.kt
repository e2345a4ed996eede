package com.fenvovel.mryq.model

/**
 * Flattened feed entry. Only id, type, title, authorName, subtitle and navigateRoute lack
 * defaults.
 */
data class SquareFeedItem(
    val id: String,
    val displayType: SquareFeedDisplayType,
    val title: String,
    val coverUrl: String?,
    val authorName: String,
    val authorAvatar: String?,
    val subtitle: String,
    val badgeText: String? = null,
    val trailingText: String? = null,
    val hasVideo: Boolean = false,
    val videoUrl: String? = null,
    val navigateRoute: String
)
