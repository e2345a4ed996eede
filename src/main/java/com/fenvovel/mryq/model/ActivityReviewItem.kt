/*
 * Describes one activity review as Gson reads it from JSON and writes it back. Every field is
 * nullable and defaults to null, so a missing key leaves null rather than failing. Each
 * @SerializedName value is the key Gson writes, while the alternate names are accepted only when
 * reading; if one object holds several of them, the last one parsed wins.
 */
package com.fenvovel.mryq.model

import com.google.gson.annotations.SerializedName

/**
 * Generic keys are taken too: a bare id fills review_id, name fills user_name and avatar fills
 * user_avatar. Scores are Doubles, so a rating such as 4.5 parses without loss, and replies nest
 * CommentItem objects.
 */
data class ActivityReviewItem(
    @SerializedName(value = "review_id", alternate = ["reviewId", "id"]) val review_id: String? = null,
    @SerializedName(value = "activity_id", alternate = ["activityId"]) val activity_id: String? = null,
    @SerializedName(value = "created_at", alternate = ["createdAt"]) val created_at: String? = null,
    val content: String? = null,
    @SerializedName(value = "mood_score", alternate = ["moodScore"]) val mood_score: Double? = null,
    @SerializedName(value = "fun_score", alternate = ["funScore"]) val fun_score: Double? = null,
    @SerializedName(value = "value_score", alternate = ["valueScore"]) val value_score: Double? = null,
    @SerializedName(value = "overall_score", alternate = ["overallScore"]) val overall_score: Double? = null,
    val tags: List<String>? = null,
    val images: List<String>? = null,
    @SerializedName(value = "video_url", alternate = ["videoUrl"]) val video_url: String? = null,
    @SerializedName(value = "anonymous", alternate = ["is_anonymous", "isAnonymous"]) val anonymous: Boolean? = null,
    @SerializedName(value = "user_id", alternate = ["userId"]) val user_id: String? = null,
    @SerializedName(value = "user_name", alternate = ["userName", "name"]) val user_name: String? = null,
    @SerializedName(value = "nickname", alternate = ["user_nickname", "userNickname"]) val nickname: String? = null,
    @SerializedName(value = "user_avatar", alternate = ["userAvatar", "avatar"]) val user_avatar: String? = null,
    val status: String? = null,
    @SerializedName(value = "target_id", alternate = ["targetId"]) val target_id: String? = null,
    @SerializedName(value = "target_type", alternate = ["targetType"]) val target_type: String? = null,
    @SerializedName(value = "updated_at", alternate = ["updatedAt"]) val updated_at: String? = null,
    @SerializedName(value = "reply_count", alternate = ["replyCount"]) val reply_count: Int? = null,
    val replies: List<CommentItem>? = null
)
