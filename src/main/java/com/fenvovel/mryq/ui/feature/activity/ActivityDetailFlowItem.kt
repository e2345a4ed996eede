/*
 * Wraps one activity for use as a lazy list item, rendering only its flow section from the
 * activity given at construction.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.fenvovel.mryq.model.ActivityItem

internal class ActivityDetailFlowItem(
    private val activity: ActivityItem
) {
    @Composable
    fun LazyItemScope.ActivityDetailFlowItem() {
        ActivityDetailFlowSection(activity = activity)
    }
}
