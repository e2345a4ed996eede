/*
 * Carries the activity's time and date as raw, nullable strings.
 */
package com.fenvovel.mryq.api.ai

data class AiActivityDateTime(val time: String?, val date: String?)
