/*
 * Draws a static rules page for the gala. A Scaffold holds the shared nav bar, whose back action
 * calls the caller's onBack, above a scrolling column with one white rounded card. The card stacks
 * five titled sections through GalaRulesSection. Each body is a fixed string that uses \n for its
 * line breaks. The only state is the scroll position, and all colours are file-level constants.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.ui.components.CommonNavBar

/**
 * Light grey page background that shows around the card.
 */
private val RulesPageBg = Color(0xFFF6F6F6)
/**
 * Internal rather than private, so other files in this module can match the card colour.
 */
internal val RulesCardBg = Color.White
private val RulesTitleColor = Color(0xFF1A1A1A)
private val RulesBodyColor = Color(0xFF333333)

@Composable
fun GalaScheduleRulesScreen(onBack: () -> Unit = {}) {
    // The Scaffold's inner padding is applied before verticalScroll, so the content starts below
    // the top bar. The later 16/24dp padding sits inside the scroll and moves with the content.
    Scaffold(
        topBar = {
            CommonNavBar(
                title = "赛程与规则",
                onBack = onBack
            )
        },
        containerColor = RulesPageBg
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 24.dp)
        ) {
            // The Surface gives the card its 12dp rounded corners, white fill and 2dp shadow, and
            // spans the full width inside the 16dp side margins.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = RulesCardBg,
                shadowElevation = 2.dp,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The 20dp inner padding frames every section. The sections emit their Texts and
                // Spacers straight into this Column.
                Column(modifier = Modifier.padding(20.dp)) {
                    GalaRulesSection(
                        title = "一、时间安排",
                        body = "1月4日 - 1月16日：作品/话题征集\n1月17日 - 2月8日：作品提交与审核\n2月9日 - 3月2日：公众投票\n3月3日：成绩公布"
                    )
                    GalaRulesSection(
                        title = "二、参与条件",
                        body = "① 作品/话题需与春节相关\n② 必须通过平台实名认证\n③ 原创作品得分更高\n④ 所有作品需通过平台审核"
                    )
                    GalaRulesSection(
                        title = "三、计分规则",
                        body = "◆ 评委评分（60分）\n◆ 公众投票（30分）\n◆ 互动量（10分）\n综合得分排名前10%作品将获得奖励"
                    )
                    GalaRulesSection(
                        title = "四、奖励说明",
                        body = "\u2666 一等奖：现金 5 万元 + 奖杯\n\u2666 二等奖：现金 2 万元 + 奖杯\n\u2666 三等奖：现金 1 万元 + 奖杯\n\u2666 优秀奖：现金 5 千元 + 奖杯\n\u2666 参与奖：周边 + 证书\n\u2666 热门奖：首页推荐 + 流量扶持"
                    )
                    // The final section sets isLast, so no trailing 18dp spacer is added and the
                    // card ends at its 20dp inner padding.
                    GalaRulesSection(
                        title = "五、其他",
                        body = "◇ 作品如涉及抄袭，将取消参赛资格\n◇ 主办方对作品有使用权\n◇ 最终解释权归主办方所有",
                        isLast = true
                    )
                }
            }
        }
    }
}

/**
 * Adds no container of its own, so the caller's layout stacks the title, an 8dp gap, the body and
 * an optional 18dp gap. Title and body share a 22sp line height.
 */
@Composable
internal fun GalaRulesSection(title: String, body: String, isLast: Boolean = false) {
    Text(
        text = title,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        color = RulesTitleColor,
        lineHeight = 22.sp
    )
    Spacer(modifier = Modifier.height(8.dp))
    Text(
        text = body,
        fontSize = 14.sp,
        color = RulesBodyColor,
        lineHeight = 22.sp
    )
    // The 18dp spacer separates this section from the next one and is dropped for the last
    // section.
    if (!isLast) {
        Spacer(modifier = Modifier.height(18.dp))
    }
}

/**
 * Preview sized to a 360x780dp phone, using the default no-op onBack.
 */
@Preview(showBackground = true, widthDp = 360, heightDp = 780)
@Composable
private fun GalaScheduleRulesScreenPreview() {
    GalaScheduleRulesScreen()
}
