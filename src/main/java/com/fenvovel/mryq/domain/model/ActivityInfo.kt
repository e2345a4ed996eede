package com.fenvovel.mryq.domain.model

/**
 * 活动的最简信息（本地仓储使用）。
 */
data class ActivityInfo(
    val id: String,
    val title: String
)
