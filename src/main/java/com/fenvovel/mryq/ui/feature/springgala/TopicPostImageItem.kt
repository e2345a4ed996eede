/*
 * Adds one lazy-list item holding the post's image pager. A null topicDetail still adds the item,
 * with an empty image list, and the detail, id, navigation callback and preview state are passed
 * through unchanged.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.lazy.LazyListScope
import com.fenvovel.mryq.api.content.TopicDetail
import com.fenvovel.mryq.api.content.displayImages
import com.fenvovel.mryq.ui.components.FeedImagePreviewState

internal fun LazyListScope.topicPostImageItem(
    topicDetail: TopicDetail?,
    topicId: String,
    onNavigate: (String) -> Unit,
    commentImagePreviewState: FeedImagePreviewState
) {
    item {
        val displayImages = topicDetail?.displayImages().orEmpty()
        MomentPostImagePager(
            displayImages,
            topicDetail,
            topicId,
            onNavigate,
            commentImagePreviewState
        )
    }
}
