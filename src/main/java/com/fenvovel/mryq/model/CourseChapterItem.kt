/*
 * Holds one course chapter as read by Gson; most fields are optional, and the video link is taken
 * from whichever of several key spellings the JSON uses.
 */
package com.fenvovel.mryq.model

import com.google.gson.annotations.SerializedName

data class CourseChapterItem(
    val chapter_id: String,
    val title: String,
    val content: String? = null,
    val description: String? = null,
    val cover_image: String? = null,
    val duration: String? = null,
    @SerializedName(value = "video_url", alternate = ["videoUrl", "media_url", "mediaUrl", "url", "play_url", "playUrl"])
    val video_url: String? = null,
    val sort_order: Int? = null,
    val is_free: Boolean = false,
    val created_at: String? = null,
    val updated_at: String? = null
)
