/*
 * Holds the venue and location suggestions, both nullable plain strings.
 */
package com.fenvovel.mryq.api.ai

data class AiActivityLocation(val venue: String?, val suggestions: String?)
