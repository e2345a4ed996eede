/*
 * Two small pieces of the recommendation list: the empty-list body, which offers a retry only for
 * timeouts, and the text badge drawn over an activity cover.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.ui.components.NetworkErrorState
import com.fenvovel.mryq.ui.components.WenbanEmptyState
import com.fenvovel.mryq.ui.feature.interest.InterestViewModel

/** 推荐/附近列表为空：超时可重试（按当前模式重新拉取），否则显示空状态。 */
@Composable
internal fun EmptyActivityContent(
    refreshError: String?,
    isNearby: Boolean,
    model: InterestViewModel,
    sortParam: String?,
) {
    // Only a timeout counts. A null error or any other error text shows the plain empty state.
    if (isTimeoutError(refreshError)) {
        NetworkErrorState(
            onRetry = { if (isNearby) model.refreshNearbyActivities() else model.refresh(sortParam ?: "hot") },
            modifier = Modifier.fillMaxWidth().height(360.dp),
        )
    } else {
        WenbanEmptyState(
            modifier = Modifier.fillMaxWidth().height(360.dp),
            message = if (isNearby) "附近暂无活动" else "暂无推荐活动",
        )
    }
}

/** 封面左上角的角标：附近模式显示距离，否则显示活动分类。 */
@Composable
internal fun RecommendationCoverOverlay(activity: ActivityItem) {
    // A positive distance wins, e.g. 2.36 becomes "2.4km". A null or zero distance falls through
    // to a non-blank category, and if both fail the badge reads 活动.
    val label = activity.distance?.takeIf { it > 0 }?.let { "%.1fkm".format(it) }
        ?: activity.category?.takeIf { it.isNotBlank() }
        ?: "活动"
    Text(text = label, color = Color.White, fontSize = 10.sp, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
}
