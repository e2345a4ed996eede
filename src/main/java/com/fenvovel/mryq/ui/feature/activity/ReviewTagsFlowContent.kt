/*
 * Emits a selected "all" tag carrying the summary's total count, then the summary's own tags with
 * their counts, into a flow row.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@Composable
internal fun FlowRowScope.ReviewTagsFlowContent(reviewSummary: ReviewSummary) {
    CommentTag(text = "全部", count = reviewSummary.totalCount.toString(), isSelected = true)
    // take(8) caps the chips: three tags yield three, twelve yield the first eight.
    for (tag in reviewSummary.tags.take(8)) {
        CommentTag(text = tag.name, count = tag.count.toString())
    }
}
