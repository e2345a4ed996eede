package com.fenvovel.mryq.api.user

// ----------------- 收藏详情 -----------------
data class UserFavoriteDetail(
    val title: String? = null,
    val description: String? = null,
    val cover: String? = null,
    val cover_url: String? = null,
    val content: String? = null,
    val status: String? = null,
    val type: String? = null,
    val view_count: Int? = null,
    val comment_count: Int? = null,
    val like_count: Int? = null,
    val collect_count: Int? = null,
    // 图片字段，类型不固定
    val images: Any? = null,
    val topic_id: String? = null,
    val author_name: String? = null,
    val author_id: String? = null,
    val category: String? = null,
    // video 专用字段
    val video_cover: String? = null,
    val video_url: String? = null,
    val video_id: String? = null,
    val duration: Int? = null,
    // 活动专用字段
    val activity_id: String? = null,
    val start_time: String? = null,
    val end_time: String? = null,
    val location_name: String? = null,
    val location_address: String? = null,
    val current_participants: Int? = null,
    val max_participants: Int? = null,
    val registration_deadline: String? = null,
    val organizer_id: String? = null,
    val organizer_name: String? = null,
    val organizer_avatar: String? = null,
    val is_registered: Boolean? = null,
    val is_registration_ended: Boolean? = null,
    val display_status_label: String? = null,
    val fee: Double? = null,
    val fee_description: String? = null,
    val subtitle: String? = null,
    // 商品专用字段
    val price: Double? = null,
    val original_price: Double? = null
)
