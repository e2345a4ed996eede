/*
 * Collects every field of one generated activity plan; each may be absent.
 */
package com.fenvovel.mryq.api.ai

data class AiActivityDetails(
    val activity_name: String?,
    val theme: String?,
    val summary: String?,
    val datetime: AiActivityDateTime?,
    val location: AiActivityLocation?,
    val info: AiActivityInfo?,
    val prizes_and_rewards: AiActivityPrizesAndRewards?,
    val suggestions: List<String>?,
    val require_id: String?
)
