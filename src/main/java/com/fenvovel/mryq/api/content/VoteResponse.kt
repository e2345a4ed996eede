package com.fenvovel.mryq.api.content

/**
 * 投票响应
 */
data class VoteResponse(
    val message: String,
    val program_id: String,
    val votes: Int
)
