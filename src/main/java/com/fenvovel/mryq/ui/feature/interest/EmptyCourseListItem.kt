/*
 * Fills the slot of an empty course list: a timeout refresh error shows a network error state
 * whose retry calls refresh, and any other case shows a fixed empty message.
 */
package com.fenvovel.mryq.ui.feature.interest

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.EmptyState
import com.fenvovel.mryq.ui.components.NetworkErrorState

/**
 * 空的课程列表Item
 */
@Composable
internal fun EmptyCourseListItem(viewModel: InterestCourseListViewModel) {
    when {
        // Whenever isTimeoutError returns false, including for other refresh errors, the plain
        // empty message is shown instead of a retry.
        isTimeoutError(viewModel.refreshError) -> {
            NetworkErrorState(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(300.dp),
                onRetry = { viewModel.refresh() }
            )
        }
        else -> {
            EmptyState(
                modifier = Modifier.height(300.dp),
                message = "暂无课程数据"
            )
        }
    }
}
