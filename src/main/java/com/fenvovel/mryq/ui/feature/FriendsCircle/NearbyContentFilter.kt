/*
 * Content-type choices for the nearby list, each with its display label.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

enum class NearbyContentFilter(val label: String) {
    ALL("不限"),
    FRIEND("趣友"),
    ACTIVITY("活动"),
    GROUP("群聊")
}
