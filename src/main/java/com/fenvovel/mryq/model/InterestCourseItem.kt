/*
 * Holds one course entry decoded from JSON with Gson. Each property without an annotation must
 * match its JSON key exactly. Annotated properties also accept the camelCase key named in
 * alternate. Nullable fields and the chapters and enrolled_users lists cover data that a response
 * may leave out.
 */
package com.fenvovel.mryq.model

import com.google.gson.annotations.SerializedName

/**
 * Most parameters have no default, so the class has no no-arg constructor, and a plain Gson
 * instance builds it without running the constructor. Defaults such as is_purchased = false or
 * like_count = 0 are then not applied, and a missing key leaves even a non-null String as null. If
 * an object carries both review_count and reviewCount, the one read last wins.
 */
data class InterestCourseItem(
    val category: String,
    val course_id: String,
    val cover: String,
    val created_at: String,
    val description: String,
    val instructor_id: String,
    val price: Double,
    val price_type: String,
    val instructor_avatar: String,
    val rating: Double,
    val source: String,
    val status: String,
    val student_count: Int,
    val title: String,
    val type: String,
    val updated_at: String,
    val instructor_name: String,
    val is_liked: Boolean,
    val is_favorited: Boolean,
    val is_purchased: Boolean = false,  // 购买状态
    val enrolled_users: List<EnrolledUser>?,
    // 大纲章节
    val chapters: List<CourseChapterItem>? = null
    ,
    @SerializedName(value = "latest_review_id", alternate = ["latestReviewId"]) val latest_review_id: String? = null,
    @SerializedName(value = "latest_review_content", alternate = ["latestReviewContent"]) val latest_review_content: String? = null,
    @SerializedName(value = "review_avg_score", alternate = ["reviewAvgScore"]) val review_avg_score: String? = null,
    @SerializedName(value = "review_count", alternate = ["reviewCount"]) val review_count: Int? = null,

    // 使用 @SerializedName 处理 API 字段名差异
    @SerializedName(value = "cover_image", alternate = ["coverImage"]) val cover_image: String? = null,
    @SerializedName(value = "like_count", alternate = ["likeCount"]) val like_count: Int = 0,
    @SerializedName(value = "collect_count", alternate = ["collectCount"]) val collect_count: Int = 0,
    @SerializedName(value = "favorite_count", alternate = ["favoriteCount"]) val favorite_count: Int = 0,
    @SerializedName(value = "comment_count", alternate = ["commentCount"]) val comment_count: Int = 0,
    val difficulty: String? = null,
    val duration: String? = null
)
