package com.fenvovel.mryq.model

/** 列表结构：total 与 list */
data class ChannelListData(
    val total: Int = 0,
    val list: List<ChannelItem> = emptyList()
)
