/*
 * Plain route names for the publishing screens; there are no builders, so each route is used
 * exactly as declared.
 */
package com.fenvovel.mryq.ui.navigation.routes

/**
 * 发布 路由
 */
object PublishRoutes {
    const val RELEASE_PROGRAM = "release_program"
    const val SMART_PUBLISH = "smart_publish"
    const val PUBLISH_TOPIC = "publish_topic"
    const val PUBLISH_DYNAMIC = "publish_dynamic"
    const val PUBLISH_EVENING_PROGRAM = "publish_evening_program"
    const val PUBLISH_BUSINESS_ORDER = "publish_business_order"
}
