/*
 * Renders one square feed item by handing the item, the navigation callback and the modifier
 * unchanged to SquareRecommendationCard, which does all layout and click handling.
 */
package com.fenvovel.mryq.ui.feature.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.fenvovel.mryq.model.SquareFeedItem
import com.fenvovel.mryq.ui.components.SquareRecommendationCard

/** 兴趣圈广场网格中的一张卡片（活动、视频、课程、文章、话题），点击跳转 navigateRoute。 */
@Composable
fun SquareFeedItemCard(item: SquareFeedItem, onNavigate: (String) -> Unit, modifier: Modifier = Modifier) {
    SquareRecommendationCard(item = item, onNavigate = onNavigate, modifier = modifier)
}
