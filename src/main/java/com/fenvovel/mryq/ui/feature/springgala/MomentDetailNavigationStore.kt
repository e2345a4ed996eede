/*
 * Holds feeds in a process-wide map keyed by trimmed content id. put normalizes the author before
 * storing and replaces any earlier entry for the same id. get and remove trim their argument so
 * lookups match the stored keys.
 */
package com.fenvovel.mryq.ui.feature.springgala

import com.fenvovel.mryq.api.content.FeedItemData
import com.fenvovel.mryq.ui.components.contentIdOrNull
import com.fenvovel.mryq.ui.components.normalizeFeedAuthor

/**
 * 按内容 ID（去除首尾空白）缓存动态数据，导航到动态详情前写入。
 */
object MomentDetailNavigationStore {
    private val feeds = LinkedHashMap<String, FeedItemData>()

    fun put(feed: FeedItemData) {
        val id = feed.contentIdOrNull()?.trim().orEmpty()
        if (id.isBlank()) return
        feeds[id] = feed.normalizeFeedAuthor()
    }

    fun get(contentId: String): FeedItemData? = feeds[contentId.trim()]

    fun remove(contentId: String) {
        feeds.remove(contentId.trim())
    }

}
