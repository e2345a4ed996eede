/*
 * Text form of a share: slug, link and copy_text, all empty strings by default.
 */
package com.fenvovel.mryq.api.share

data class ShareTextPayload(
    val slug: String = "",
    val url: String = "",
    val copy_text: String = ""
)
