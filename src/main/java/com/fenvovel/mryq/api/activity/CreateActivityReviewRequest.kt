/*
 * Carries an activity review with three integer scores, text content, tags and optional media.
 */
package com.fenvovel.mryq.api.activity

import com.google.gson.annotations.SerializedName

/**
 * tags defaults to an empty list, not null, and is_organizer's SerializedName key matches its
 * property name.
 */
data class CreateActivityReviewRequest(
    val mood_score: Int,
    val fun_score: Int,
    val value_score: Int,
    val tags: List<String> = emptyList(),
    val content: String,
    val images: List<String>? = null,
    val video_url: String? = null,
    val anonymous: Boolean = false,
    @SerializedName("is_organizer") val is_organizer: Boolean? = null
)
