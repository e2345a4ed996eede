/*
 * Holds the activity's cost and target audience as nullable text.
 */
package com.fenvovel.mryq.api.ai

data class AiActivityInfo(val cost: String?, val target_audience: String?)
