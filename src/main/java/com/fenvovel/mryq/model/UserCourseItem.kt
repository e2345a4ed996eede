package com.fenvovel.mryq.model

import com.google.gson.annotations.SerializedName

/**
 * 我的课程条目（GET user/courses）。Every field has a default, so Gson starts from the no-arg
 * constructor and absent keys keep these defaults.
 */
data class UserCourseItem(
    val id: String? = null,
    @SerializedName(value = "course_id", alternate = ["courseId"]) val course_id: String = "",
    val title: String = "",
    val cover: String = "",
    @SerializedName(value = "cover_image", alternate = ["coverImage"]) val cover_image: String? = null,
    @SerializedName(value = "is_free", alternate = ["isFree"]) val is_free: Boolean = false,
    @SerializedName(value = "is_liked", alternate = ["isLiked"]) val is_liked: Boolean = false,
    @SerializedName(value = "is_favorited", alternate = ["isFavorited"]) val is_favorited: Boolean = false
)
