package com.fenvovel.mryq.ui.feature.interest

/**
 * 粉丝/关注列表数据模型
 */
data class FollowerItem(
    val id: String,
    val avatar: String?,
    val nickname: String,
    val age: Int,
    val gender: String,
    val city: String,
    val signature: String,
    val time: String,
    val isMutual: Boolean = false
)
