/*
 * Holds composable cards for the activity detail page, each reading one ActivityItem and drawing
 * one section. The notice card lists only the rule texts that are filled in. The registration card
 * passes organizer and registrant clicks up through its callbacks. The interaction card shows
 * counters plus a review row that navigates through onNavigate. None of the cards keeps state, so
 * every value is re-read from the activity on each recomposition.
 */
package com.fenvovel.mryq.ui.feature.activity.sections

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.model.canReviewActivity
import com.fenvovel.mryq.ui.feature.activity.ActivityDetailCardTitle
import com.fenvovel.mryq.ui.feature.activity.ActivityDetailInfoLine
import com.fenvovel.mryq.ui.feature.activity.ActivityDetailOrganizerCard
import com.fenvovel.mryq.ui.feature.activity.ActivityDetailRegistrationSection
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes

/** 报名须知：报名要求、费用说明、注意事项；都为空时不显示。 */
@Composable
fun ActivityDetailDetailsCard(activity: ActivityItem) {
    // Pairs each label with its nullable text and drops null or blank entries, so a notice with
    // only fee_description set shows one label and one paragraph.
    val rows = listOf(
        "报名要求" to activity.registration_requirements,
        "费用说明" to activity.fee_description,
        "注意事项" to activity.notes,
    ).filter { !it.second.isNullOrBlank() }
    if (rows.isEmpty()) return
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ActivityDetailCardTitle("报名须知")
        rows.forEach { (label, text) ->
            Text(text = label, fontSize = 14.sp, color = Color(0xFF999999))
            // orEmpty only satisfies the nullable type; the filter above already guarantees a
            // non-blank text here.
            Text(text = text.orEmpty(), fontSize = 14.sp, color = Color(0xFF333333))
        }
    }
}

/** 发起人 + 已报名的人。 */
@Composable
fun ActivityDetailRegistrationCard(
    activity: ActivityItem,
    onRegisterClick: () -> Unit,
    onOrganizerClick: (String) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        HorizontalDivider(color = Color(0xFFF0F0F0), modifier = Modifier.padding(horizontal = 16.dp))
        ActivityDetailOrganizerCard(activity = activity, onClick = { onOrganizerClick(activity.organizer_id) }, clickable = true)
        // The same onOrganizerClick callback opens any user profile from the registration list,
        // not just the organizer's.
        ActivityDetailRegistrationSection(activity = activity, openRegistrationList = onRegisterClick, openUserProfile = onOrganizerClick)
    }
}

/** 互动数据与评价入口（评价页：activity_comment）。 */
@Composable
fun ActivityDetailInteractionCard(
    activity: ActivityItem,
    isPreview: Boolean,
    onNavigate: (String) -> Unit,
    context: Context,
) {
    val stats = activity.stats
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HorizontalDivider(color = Color(0xFFF0F0F0))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Each counter prefers the activity's own field, then the stats object, then 0; for
            // example, like_count null with stats.like_count 5 shows 点赞 5.
            Text(text = "点赞 ${activity.like_count ?: stats?.like_count ?: 0}", fontSize = 13.sp, color = Color(0xFF666666))
            Text(text = "评论 ${activity.comment_count ?: stats?.comment_count ?: 0}", fontSize = 13.sp, color = Color(0xFF666666))
            Text(text = "收藏 ${activity.collect_count ?: stats?.collect_count ?: 0}", fontSize = 13.sp, color = Color(0xFF666666))
        }
        val reviewCount = activity.review_count ?: 0
        // The review row appears when reviews exist or canReviewActivity() allows a new one; with
        // neither, the card shows only the counters.
        if (reviewCount > 0 || activity.canReviewActivity()) {
            Row(
                modifier = Modifier.fillMaxWidth().clickable(enabled = !isPreview) {
                    onNavigate(InterestRoutes.activityComment(activity.activity_id))
                }.padding(vertical = 6.dp),
            ) {
                // With reviews the text reads like 4.5分 · 3条评价, and a missing average shows as -分;
                // with no reviews it reads 参与后可评价 instead.
                ActivityDetailInfoLine(
                    "评价",
                    if (reviewCount > 0) "${activity.review_avg_score ?: "-"}分 · ${reviewCount}条评价" else "参与后可评价",
                )
                Spacer(modifier = Modifier.weight(1f))
                Text(text = "查看 >", fontSize = 13.sp, color = Color(0xFF999999))
            }
            // The latest review quote is shown only inside the review block, is skipped when blank
            // and is capped at two lines.
            activity.latest_review_content?.takeIf { it.isNotBlank() }?.let {
                Text(text = "“$it”", fontSize = 13.sp, color = Color(0xFF666666), maxLines = 2)
            }
        }
    }
}

/**
 * 赞助方卡片。活动数据（ActivityItem）不带赞助方字段，没有可显示的内容时不占位。
 */
@Composable
fun ActivityDetailSponsorsCard(activity: ActivityItem) {
}
