/*
 * Response holding the generated share text together with an optional topic value.
 */
package com.fenvovel.mryq.api.content

data class GenerateShareContentResponse(
    val content: String,
    val topic: String? = null
)
