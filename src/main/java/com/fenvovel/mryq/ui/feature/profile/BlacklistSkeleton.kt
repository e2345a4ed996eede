/*
 * Draws grey placeholder shapes that stand in for list rows during a first load.
 * RefreshableSkeletonList repeats a caller-supplied row slot a fixed number of times and hands
 * each call a full-width Modifier. FollowListRowSkeleton takes that modifier as its first
 * parameter, so it fits directly as that slot.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * One shared fill colour is used for every placeholder shape, so all blocks match.
 */
private val SkeletonColor = Color(0xFFF0F0F0)

/** 列表首次加载时的占位：[rowCount] 行，每行由 [row] 绘制 */
@Composable
internal fun RefreshableSkeletonList(
    rowCount: Int,
    row: @Composable (rowModifier: Modifier) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // A rowCount of zero or less runs the loop zero times and leaves an empty Column.
        repeat(rowCount) {
            // The slot receives the modifier instead of applying it itself, so each row decides
            // where it chains it.
            row(Modifier.fillMaxWidth())
        }
    }
}

/** 用户列表行占位：头像圆、昵称条，可选右侧按钮块 */
@Composable
internal fun FollowListRowSkeleton(
    modifier: Modifier = Modifier,
    showFollowButton: Boolean = true
) {
    // Padding is appended after the caller's modifier. With the 48dp avatar plus 14dp above and
    // below, each row is 76dp tall.
    Row(
        modifier = modifier.padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .background(SkeletonColor, CircleShape)
        )
        Spacer(modifier = Modifier.width(12.dp))
        // The name bar has a fixed 120dp width whatever the real nickname length.
        Box(
            modifier = Modifier
                .width(120.dp)
                .height(16.dp)
                .background(SkeletonColor, RoundedCornerShape(4.dp))
        )
        if (showFollowButton) {
            // The weighted spacer pushes the button block to the right end. This only works when
            // the row has a bounded width, such as the fillMaxWidth passed by the list.
            Spacer(modifier = Modifier.weight(1f))
            Box(
                modifier = Modifier
                    .width(72.dp)
                    .height(28.dp)
                    .background(SkeletonColor, RoundedCornerShape(14.dp))
            )
        }
    }
}
