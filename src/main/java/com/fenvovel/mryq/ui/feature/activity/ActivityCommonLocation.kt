/*
 * Holds one common address, with optional coordinates, and also exposes it as a tag named by its
 * detail text.
 */
package com.fenvovel.mryq.ui.feature.activity

import java.util.UUID

data class ActivityCommonLocation(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val detail: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val isFavorite: Boolean = false
) {
    /**
     * Computed on each read, so it always matches detail.
     */
    val category: String get() = detail

    /** 发布页按"标签"称呼常用地址：ID 与分类 */
    val tagId: String get() = id
    val tagName: String? get() = category
}
