/*
 * Photo list response that turns its items into links.
 */
package com.fenvovel.mryq.api.activity

/**
 * 活动照片列表响应体
 */
data class ActivityPhotoListData(
    val list: List<ActivityPhotoItem> = emptyList(),
    val total: Int = 0,
) {
    /**
     * Items with no usable link are dropped, so the result can be shorter than list.
     */
    fun resolveUrls(): List<String> = list.mapNotNull { it.resolveUrl() }.filter { it.isNotBlank() }
}
