@file:JvmName("ShareLinkRouterKt")

package com.fenvovel.mryq.share

import com.fenvovel.mryq.api.share.ShareConsumeData
import com.fenvovel.mryq.ui.navigation.Routes
import com.fenvovel.mryq.ui.navigation.routes.CommonRoutes

/**
 * 按 scene 生成导航 route。
 *
 *  - `moment` / `topic`      → 话题/动态详情
 *  - `video`                 → 短视频详情
 *  - `activity`              → 活动详情
 *  - `product` + type course → 课程详情
 *  - `profile`               → 他人主页
 *  - `invite_friend`         → 登录页
 */
fun ShareConsumeData.toRoute(): String? {
    if (scene == "invite_friend") return "login"
    val id = target_id.trim().ifBlank { return null }
    return when (scene) {
        "moment", "topic" -> Routes.topicPost(id, if (scene == "moment") "moment" else null)
        "video" -> Routes.communitySpringGalaDetail(id)
        "activity" -> Routes.activityDetail(id)

        "product" -> when (target_type) {
            "course" -> Routes.courseDetail(id)
            else -> null
        }

        "profile" -> Routes.space(id)
        else -> null
    }
}

/** scene=video 时，用 target_id 打开短视频页 */
fun ShareConsumeData.toVideoRoute(): String? {
    val id = target_id.trim().ifBlank { return null }
    return if (scene == "video") CommonRoutes.video("", "video", id) else null
}
