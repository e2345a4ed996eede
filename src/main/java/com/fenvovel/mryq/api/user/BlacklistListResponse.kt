package com.fenvovel.mryq.api.user

/** 拉黑列表响应（分页） */
data class BlacklistListResponse(
    val list: List<BlacklistUserItem> = emptyList(),
    val page: Int = 1,
    val limit: Int = 10,
    val total: Int? = null
)
