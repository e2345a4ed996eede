/*
 * Immutable, Java-serializable record for one article item.
 */
package com.fenvovel.mryq.model

import java.io.Serializable

/**
 * Only type and cover are nullable, and only type has a default.
 */
data class SquareArticleItem(
    val id: String,
    val type: String? = null,
    val title: String,
    val summary: String,
    val cover: String?,
    val author: String,
    val category: String,
    val tags: List<String>,
    val view_count: Int,
    val like_count: Int,
    val published_at: String
) : Serializable
