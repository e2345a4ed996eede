/*
 * Immutable data for one agent entry, holding a drawable avatar resource and its display labels.
 */
package com.fenvovel.mryq.ui.feature.home

import androidx.annotation.DrawableRes

data class IntelligentAgentItem(
    val id: String,
    val name: String,
    @DrawableRes val avatarRes: Int,
    val description: String,
    val chatCountLabel: String,
    val isOfficial: Boolean = false,
    val isPinnedFeatured: Boolean = false,
    /** 发布者标识，如 **@用户名** */
    val authorHandle: String? = null,
    val categories: Set<AgentCategory> = setOf(AgentCategory.FEATURED),
)
