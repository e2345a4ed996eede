/*
 * Route names and builders for the friends circle and topic screens; ids and query values are
 * encoded so each stays a single URL part.
 */
package com.fenvovel.mryq.ui.navigation.routes

import android.net.Uri

/**
 * 朋友圈模块 路由
 */
object SocialRoutes {
    const val FRIENDS_CIRCLE_HOME = "friends_circle_home"
    const val TOPIC_DETAIL = "topic_detail"
    const val TOPIC_DISCUSS = "topic_discuss"
    const val TOPIC_POST = "topic_post"
    const val TOPIC_SQUARE = "topic_square"
    const val MY_TOPIC = "my_topic"

    // topicPost 路由中的内容类型参数名
    const val CONTENT_TYPE = "content_type"

    /**
     * showBack 以 1 / 0 写入路由参数。
     */
    fun topicSquare(showBack: Boolean = false) =
        "$TOPIC_SQUARE?showBack=${if (showBack) 1 else 0}"

    fun topicDiscuss() = TOPIC_DISCUSS
    fun topicDetail(id: String) = "$TOPIC_DETAIL/${Uri.encode(id)}"
    fun topicPost(
        id: String,
        contentType: String? = null
    ): String {
        // A null, empty or whitespace-only contentType falls back to "topic"; " video " becomes
        // "video".
        val safeContentType = contentType?.trim()?.takeIf { it.isNotBlank() } ?: "topic"
        return "$TOPIC_POST/${Uri.encode(id)}?$CONTENT_TYPE=${Uri.encode(safeContentType)}"
    }

    /**
     * Tab 0 maps to the bare home route; any other value, including the default 1, is appended,
     * e.g. "friends_circle_home/1".
     */
    fun friendsCircle(tab: Int = 1) =
        if (tab == 0) FRIENDS_CIRCLE_HOME else "$FRIENDS_CIRCLE_HOME/$tab"
}
