/*
 * Holds one feed entry as parsed from JSON by Gson, with every field optional so absent keys leave
 * a default rather than failing the parse. Because each constructor parameter has a default,
 * Kotlin generates a no-argument constructor, so missing counts stay 0 and other missing fields
 * stay null. Alternate serialized names let one field accept several key spellings; if a payload
 * carries more than one of them, Gson keeps the last one it reads.
 */
package com.fenvovel.mryq.api.content

import com.google.gson.annotations.SerializedName

/**
 * Author data can arrive as a nested user, a nested author under one of three keys, or flat id,
 * name and avatar fields, and this class keeps all of them without choosing between them.
 */
data class FeedItemData(
    @SerializedName(value = "id", alternate = ["moment_id", "momentId", "content_id", "contentId", "topic_id", "topicId"])
    val id: String? = null,
    val title: String? = null,
    val content: String? = null,
    val images: List<String>? = null,
    val cover: String? = null,
    val video_url: String? = null,
    val video_cover: String? = null,
    val type: String? = null,
    val status: String? = null,
    val comment_count: Int = 0,
    val like_count: Int = 0,
    val share_count: Int = 0,
    val collect_count: Int? = null,
    val is_liked: Boolean? = null,
    @SerializedName(value = "is_following", alternate = ["isFollowing", "is_followed", "isFollowed"])
    val is_following: Boolean? = null,
    @SerializedName(value = "is_favorited", alternate = ["is_collected"]) val is_favorited: Boolean? = null,
    @SerializedName(value = "created_at", alternate = ["create_time", "publish_time", "published_at"])
    val created_at: String? = null,
    val user: FeedUser? = null,
    @SerializedName(value = "author", alternate = ["publisher", "creator"]) val author: FeedUser? = null,
    val author_id: String? = null,
    val author_name: String? = null,
    val author_avatar: String? = null,
    val nickname: String? = null,
    val avatar: String? = null,
    @SerializedName(value = "user_id", alternate = ["userId"])
    val user_id: String? = null,
    val location_name: String? = null,
    val location_address: String? = null,
    val distance: Double? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val extra: FeedExtra? = null,
    @SerializedName(value = "is_ai_generated", alternate = ["isAiGenerated", "ai_generated"]) val is_ai_generated: Boolean? = null
)
