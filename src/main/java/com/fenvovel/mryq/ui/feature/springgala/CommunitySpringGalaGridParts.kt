/*
 * Builds the parts of the two-column spring gala grid: a header with the days left and the user's
 * own program, a section title, skeleton placeholders, a paging footer and program cards. Each
 * card resolves its creator once, sends a detail route to onClick and hands follow taps to
 * onFollowToggle. ProgramGridCardAction can fill that slot by forwarding to the view model's
 * toggleFollow with one fixed item and context. The footer picks one of three rows from its two
 * flags, checking loading first.
 */
package com.fenvovel.mryq.ui.feature.springgala

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.api.content.resolvedCreator
import com.fenvovel.mryq.api.content.resolvedIsFollowingCreator
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes

// 社区春晚两列网格（CommunitySpringGalaRefreshContent / CommunitySpringGalaItemContent）用到的部件。

/** 网格卡片上「关注」按钮的动作：切换对节目发布者的关注。 */
internal class ProgramGridCardAction(
    private val viewModel: CommunitySpringGalaViewModel,
    private val item: ProgramItem,
    private val context: Context,
) : () -> Unit {
    /**
     * Because the class implements the function type, an instance can be passed straight as
     * onFollowToggle. The item is fixed at construction, so each card needs its own instance to
     * target the right creator.
     */
    override fun invoke() {
        viewModel.toggleFollow(item, context)
    }
}

/**
 * 两列网格中的节目卡：封面、标题、统计、发布者与关注按钮。点卡片进入节目详情（onClick 收到详情路由）。
 */
@Composable
internal fun GalaProgramGridCard(
    program: ProgramItem,
    onClick: (String) -> Unit,
    onFollowToggle: () -> Unit,
) {
    // Resolved once per composition, so the nickname text and the follow-button check read the
    // same creator.
    val creator = program.resolvedCreator()
    // The route is built from program.id only when the card is tapped, so onClick receives a route
    // string rather than the program.
    GalaProgramCardFrame(program, { onClick(InterestRoutes.communitySpringGalaDetail(program.id)) }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the nickname the space the button leaves, so a long name ellipsizes
            // on one line while the button keeps its natural width.
            Text(
                text = creator.nickname.orEmpty(),
                color = Color(0xFF666666),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // 没有发布者 id 时无法关注，不显示按钮
            if (!creator.user_id.isNullOrBlank()) {
                // The label reflects the follow state read from program in this composition. The
                // button keeps no state of its own.
                GalaOutlineActionButton(
                    text = if (program.resolvedIsFollowingCreator()) "已关注" else "关注",
                    onClick = onFollowToggle,
                    height = 26.dp
                )
            }
        }
    }
}

/** 网格顶部：报名剩余天数与「我的节目」一行。 */
@Composable
internal fun MyProgramSection(
    daysUntilDeadline: Int,
    myProgram: ProgramItem?,
    onNavigate: (String) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
        // The count is printed as passed, so zero or negative values show unchanged; for example,
        // -1 reads 剩-1 天结束.
        Text(
            text = "剩$daysUntilDeadline 天结束",
            modifier = Modifier.padding(horizontal = 15.dp),
            color = GalaAccent,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        MyProgramHallRow(program = myProgram, onNavigate = onNavigate)
    }
}

/** 节目列表的标题行。 */
@Composable
internal fun HighestReachSection() {
    Text(
        text = "人气节目",
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        color = Color(0xFF1A1A1A),
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    )
}

/** 节目还没加载出来时的灰色占位卡片（两列各两张）。 */
@Composable
internal fun SpringGalaSkeleton() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Two rows of two boxes give four placeholders. Each box takes half the row width after
        // the 8 dp gap, and the 4:3 ratio sets its height: a 160 dp wide box is 120 dp tall.
        repeat(2) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                repeat(2) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(4f / 3f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFFF0F0F0))
                    )
                }
            }
        }
    }
}

/** 列表底部：加载中 / 继续下滑 / 没有更多。 */
@Composable
internal fun CommunitySpringGalaFooter(
    isLoadingMore: Boolean,
    hasMore: Boolean,
) {
    // isLoadingMore wins even when hasMore is false. The end hint with endHint = true appears only
    // when both flags are false.
    when {
        isLoadingMore -> LoadMoreRow(text = "正在加载更多...", loading = true, endHint = false)
        hasMore -> LoadMoreRow(text = "继续下滑加载更多", loading = false, endHint = false)
        else -> LoadMoreRow(text = "没有更多内容了~", loading = false, endHint = true)
    }
}
