/*
 * Lists the prizes and names the top prize opportunity; both are optional.
 */
package com.fenvovel.mryq.api.ai

data class AiActivityPrizesAndRewards(
    val prizes: List<String>?,
    val top_prize_opportunity: String?
)
