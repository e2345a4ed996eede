/*
 * Holds one activity record as a flat Kotlin data class whose property names match snake_case JSON
 * keys, so Gson can fill it without per-field mapping except where an annotation widens the
 * accepted names. Required fields such as activity_id, title, times, participant counts,
 * organizer_id and fee have no defaults, while most display, permission and interaction fields are
 * nullable with null defaults, so an absent value reads as unknown rather than false or zero. The
 * nested Location, Stats, RegisteredUser and ActivityLabel values are carried as they are parsed,
 * and nothing here derives one field from another.
 */
package com.fenvovel.mryq.model

import com.google.gson.annotations.SerializedName

data class ActivityItem(
    val activity_id: String,
    val title: String,
    val description: String,
    val cover: String?,
    val type: String,
    val start_time: String,
    val end_time: String,
    val group_id: String?=null,
    val location: Location?,
    val location_name: String? = null,
    val location_address: String? = null,
    val max_participants: Int,
    val current_participants: Int,
    val registration_deadline: String,
    val organizer_id: String,
    val organizer_avatar: String?,
    val organizer_name: String?,
    val organizer_gender: String? = null,
    val organizer_activity_count: Int? = 0,
    val fee: Double,
    val stats: Stats? = null,
    val status: String? = null,
    val display_status: String? = null,
    val display_status_label: String? = null,
    val can_enroll: Boolean? = null,
    val is_organizer: Boolean? = null,
    val category: String? = null,  // 活动分类
    val is_registration_ended: Boolean = false,  // 报名是否已截止
    val is_registered: Boolean = false,// 状态字段
    val is_following_publisher: Boolean = false,// 发布者是否已关注
    val is_liked: Boolean? = null,// 是否已点赞
    // 是否已收藏，兼容 is_collected
    @SerializedName(value = "is_favorited", alternate = ["is_collected"])
    val is_favorited: Boolean? = null,
    val images: List<String>? = null,// 活动图片列表
    @SerializedName(value = "album_photos", alternate = ["activity_photos", "event_photos"])
    val album_photos: List<String>? = null,// 活动相册，兼容 activity_photos / event_photos
    val participant_count: Int? = null,// 实际参与人数
    val registered_users: List<RegisteredUser>? = null, // 已报名用户
    val organizer_age: Int? = null,// 组织者年龄
    val can_cancel: Boolean? = null,  // 是否可以取消活动
    // 是否显示「取消报名」按钮
    val can_unregister: Boolean? = null,
    val can_checkin: Boolean? = null,  // 是否可以签到
    val can_review: Boolean? = null,  // 是否可以填写评价
    @SerializedName(value = "review_block_reason", alternate = ["reviewBlockReason"])
    val review_block_reason: String? = null,// 无法评价原因
    val show_group_button: Boolean? = null,  // 是否显示"进入群聊"按钮
    val checkin_code: String? = null,  // 签到码
    // 互动数据
    val like_count: Int? = null,
    val comment_count: Int? = null,
    val collect_count: Int? = null,
    val registration_requirements: String? = null,// 报名要求
    val fee_description: String? = null,// 费用说明
    val notes: String? = null,// 注意事项
    @SerializedName(value = "process_description", alternate = ["processDescription"])
    val process_description: String? = null,// 兼容 processDescription
    val video_url: String? = null,// 视频链接
    val organizer_nickname: String? = null,// 组织者昵称
    val organizer_city: String? = null,// 组织者城市
    val interest_match_score: Int? = null,  // 兴趣匹配分
    val distance: Double? = null,  // 距离
    val labels: List<ActivityLabel>? = null,  // 标签列表
    @SerializedName(value = "latest_review_id", alternate = ["latestReviewId"])
    val latest_review_id: String? = null,// 最新评价 id
    @SerializedName(value = "latest_review_content", alternate = ["latestReviewContent"])
    val latest_review_content: String? = null,// 评价内容
    @SerializedName(value = "review_avg_score", alternate = ["reviewAvgScore"])
    val review_avg_score: String? = null,// 平均评分
    @SerializedName(value = "review_count", alternate = ["reviewCount"])
    val review_count: Int? = null,// 评价人数
    @SerializedName(value = "cover_url", alternate = ["coverUrl"])
    val cover_url: String? = null// 封面图（为空时用 cover）
)
