/*
 * Adds one lazy-list item showing the post's main content section for the given topic detail.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.lazy.LazyListScope
import com.fenvovel.mryq.api.content.TopicDetail

internal fun LazyListScope.topicPostContentItem(
    topicDetail: TopicDetail
) {
    item {
        MomentPostContentSection(topicDetail)
    }
}
