package com.fenvovel.mryq.model

/**
 * 粉丝列表响应数据
 */
data class FollowerListData(
        val list: List<FollowerData>,
        val total: Int
)
