/*
 * Groups a share target's id, display name and optional avatar URL.
 */
package com.fenvovel.mryq.ui.feature.activity

data class PosterShareGroup(
    val groupId: String,
    val name: String,
    val avatarUrl: String?,
)
