package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@Composable
internal fun FlowRowScope.ReviewTagsFlowContent(reviewSummary: ReviewSummary) {
    CommentTag(name = "全部", count = reviewSummary.totalCount.toString(), selected = true)
    // At most eight tags follow the fixed "全部" chip, which is always the selected one.
    for (tag in reviewSummary.tags.take(8)) {
        CommentTag(name = tag.name, count = tag.count.toString())
    }
}
