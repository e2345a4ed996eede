/*
 * One ranked hot-topic entry that bundles its author and its engagement counters.
 */
package com.fenvovel.mryq.api.content

data class HotTopicItem(
    val topic_id: String,
    val title: String,
    val cover: String? = null,
    val created_at: String,
    val rank: Int,
    val author: HotTopicAuthor,
    val stats: HotTopicStats
)
