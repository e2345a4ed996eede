/*
 * Adds one lazy-list item with the topic's media header, built from its detail, id and navigation
 * callback.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.lazy.LazyListScope
import com.fenvovel.mryq.api.content.TopicDetail

internal fun LazyListScope.topicPostMediaItem(
    topicDetail: TopicDetail,
    topicId: String,
    onNavigate: (String) -> Unit
) {
    item {
        TopicPostMediaHeader(topicDetail, topicId, onNavigate)
    }
}
