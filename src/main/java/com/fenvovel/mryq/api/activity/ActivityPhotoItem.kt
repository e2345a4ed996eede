/*
 * Photo entry whose display link is chosen by resolveUrl.
 */
package com.fenvovel.mryq.api.activity

/**
 * 后端返回的活动照片项（活动照片列表接口）
 */
data class ActivityPhotoItem(
    val id: String? = null,
    val url: String? = null,
    val image_url: String? = null,
) {
    /**
     * Prefers trimmed url; null or blank falls back to trimmed image_url, else null.
     */
    fun resolveUrl(): String? = url?.trim()?.takeIf { it.isNotBlank() }
        ?: image_url?.trim()?.takeIf { it.isNotBlank() }
}
