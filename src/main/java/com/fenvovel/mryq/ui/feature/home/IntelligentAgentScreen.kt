/*
 * Renders the agent hall: a fixed in-memory catalogue is filtered once to agents that are pinned
 * or in the featured category, then shown as a lazy list under a common nav bar, or as an empty
 * state when nothing passes the filter. Each row draws the avatar, name, optional official tag, a
 * two-line description, chat count and optional author handle, then ends with a check badge or an
 * add button. Row taps and add taps share one path: read the cached pet URL, show a toast warning
 * if it is null or blank, otherwise pass a web route built from that URL and the agent's name to
 * the caller's onNavigate.
 */
package com.fenvovel.mryq.ui.feature.home

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.mryq.R
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.WenbanEmptyState
import com.fenvovel.mryq.ui.navigation.routes.CommonRoutes
import com.fenvovel.mryq.utils.CustomToast

/**
 * Palette shared by the rows: AgentBrand colours both the official tag text and the add icon, and
 * AgentOfficialTagBg fills the official tag.
 */
private val AgentBrand = Color(0xFFFD6D03)
private val AgentTitle = Color(0xFF1A1A1A)
private val AgentDesc = Color(0xFF666666)
private val AgentMeta = Color(0xFF999999)
private val AgentDivider = Color(0xFFF0F0F0)
private val AgentOfficialTagBg = Color(0xFFFFF0E5)

/**
 * Static catalogue whose order is the display order, since filter keeps element order. Only the
 * categories set and the pinned flag decide whether an item is listed. An item in another category
 * without the pinned flag stays here but never reaches the screen. Ids become LazyColumn keys, so
 * they must stay unique among listed items.
 */
private val intelligentAgents =
    listOf(
        IntelligentAgentItem(
            "ww",
            "问伴",
            R.drawable.agent_dd,
            "主动发现您喜欢的活动和同好，帮您找到能一起去的人；也会提醒您分享生活、回应朋友，让兴趣变成真实陪伴。",
            "300万人聊过",
            true,
            true,
            categories = setOf(AgentCategory.FEATURED),
        ),
        IntelligentAgentItem(
            "mark",
            "英语外教 Mark",
            R.drawable.agent_wq,
            "Passionate and open-minded English foreign teacher",
            "210万人聊过",
            true,
            categories = setOf(AgentCategory.STUDY),
        ),
        IntelligentAgentItem(
            "writer",
            "写作助手",
            R.drawable.agent_wb,
            "帮你润色文案、写朋友圈、整理思路，让表达更自然流畅。",
            "80万人聊过",
            true,
            categories = setOf(AgentCategory.CREATE),
        ),
        IntelligentAgentItem(
            "answer_book",
            "答案书",
            R.drawable.agent_mm,
            "当你犹豫不决时，给你一句温暖而有趣的答案。",
            "56万人聊过",
            authorHandle = "@答案之声",
            categories = setOf(AgentCategory.LIFE),
        ),
        IntelligentAgentItem(
            "eq_reply",
            "高情商回复",
            R.drawable.agent_ww,
            "帮你把话说得更得体，化解尴尬，提升沟通质量。",
            "42万人聊过",
            authorHandle = "@高情商代言人",
            categories = setOf(AgentCategory.LIFE),
        ),
        IntelligentAgentItem(
            "health",
            "健康管家",
            R.drawable.agent_wq,
            "关注饮食、作息与慢病管理，提供日常健康提醒与建议。",
            "38万人聊过",
            authorHandle = "@健康达人",
            categories = setOf(AgentCategory.LIFE),
        ),
        IntelligentAgentItem(
            "photo_qa",
            "拍照识物",
            R.drawable.agent_wb,
            "拍一张照片，识别植物、菜品、药品说明等，快速得到解答。",
            "25万人聊过",
            true,
            categories = setOf(AgentCategory.PHOTO),
        ),
        IntelligentAgentItem(
            "travel_guide",
            "旅行规划师",
            R.drawable.agent_mm,
            "根据预算和时间，帮你规划周末短途或长假出行路线。",
            "18万人聊过",
            categories = setOf(AgentCategory.TRAVEL),
        ),
    )

/**
 * 首页「智能体」页 — 智能体大厅列表。
 */
@Composable
fun IntelligentAgentScreen(
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {},
) {
    // Read during composition because LocalContext can only be read there; the toast in
    // openAgentChat runs later from a click callback and uses this captured value.
    val context = LocalContext.current
    // Only pinned agents or agents in the featured category are listed
    val list = remember { intelligentAgents.filter { it.isPinnedFeatured || AgentCategory.FEATURED in it.categories } }

    // Local helper behind both the row tap and the add button. The URL is read at click time, not
    // at composition, so a URL cached after the screen appeared is still picked up. Every agent
    // opens the same URL and only the name passed into the route differs. For example, tapping
    // 写作助手 builds CommonRoutes.web(url, "写作助手").
    fun openAgentChat(
        context: Context,
        onNavigate: (String) -> Unit,
        item: IntelligentAgentItem,
    ) {
        val petUrl = HomePetUrlSync.cachedPetUrl()
        // Null and blank are both treated as unconfigured: an empty or whitespace-only URL shows
        // the warning and returns before any navigation.
        if (petUrl.isNullOrBlank()) {
            CustomToast.warning(context, "H5 地址未配置")
            return
        }
        onNavigate(CommonRoutes.web(petUrl, item.name))
    }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.White),
    ) {
        CommonNavBar(title = "智能体", onBack = onBack)
        // The list is remembered without keys, so this branch only depends on the catalogue
        // filter; when nothing passes it, the empty state is centred in the space below the nav
        // bar.
        if (list.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                WenbanEmptyState(message = "暂无智能体")
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 16.dp),
            ) {
                // Rows are keyed by id so each keeps its identity across recomposition. Compose
                // throws on duplicate keys, so two listed items sharing an id would crash the
                // list.
                items(list, key = { it.id }) { item ->
                    IntelligentAgentListItem(
                        item = item,
                        onClick = { openAgentChat(context, onNavigate, item) },
                        onAddClick = { openAgentChat(context, onNavigate, item) },
                    )
                    // The divider is emitted inside each item, so one also follows the last row,
                    // above the 16dp bottom content padding.
                    HorizontalDivider(thickness = 0.5.dp, color = AgentDivider)
                }
            }
        }
    }
}

@Composable
private fun IntelligentAgentListItem(
    item: IntelligentAgentItem,
    onClick: () -> Unit,
    onAddClick: () -> Unit,
) {
    // clickable is applied before padding, so the whole row, including its 16dp padding, is the
    // tap target.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(id = item.avatarRes),
            contentDescription = item.name,
            modifier =
                Modifier
                    .size(56.dp)
                    .clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
        // weight(1f) gives the text column all width left after the 56dp avatar and the trailing
        // button, so long text ellipsizes instead of pushing the button off screen.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .padding(start = 12.dp, end = 10.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = item.name,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    color = AgentTitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The tag and its 6dp gap are only added for official items, so non-official names
                // sit alone in the row.
                if (item.isOfficial) {
                    Spacer(modifier = Modifier.width(6.dp))
                    Box(
                        modifier =
                            Modifier
                                .background(AgentOfficialTagBg, RoundedCornerShape(4.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                    ) {
                        Text(
                            text = "官方",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium,
                            color = AgentBrand,
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = item.description,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                color = AgentDesc,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(modifier = Modifier.height(10.dp))
            // SpaceBetween pushes the author handle to the right edge. When authorHandle is null,
            // only the chat count group is placed, at the start.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(id = R.drawable.xx_black),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        contentScale = ContentScale.Fit,
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = item.chatCountLabel,
                        fontSize = 12.sp,
                        color = AgentMeta,
                    )
                }
                item.authorHandle?.let { handle ->
                    Text(
                        text = handle,
                        fontSize = 12.sp,
                        color = AgentMeta,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // Pinned agents get a grey check badge with no click handler, so a tap on it falls through
        // to the row's onClick. Other agents get an add button with its own clickable, which
        // consumes the tap so the row's onClick does not also fire. The screen wires both handlers
        // to the same openAgentChat call.
        if (item.isPinnedFeatured) {
            Box(
                modifier =
                    Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFE6E6E6)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(16.dp),
                )
            }
        } else {
            Box(
                modifier =
                    Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFFFF3EB))
                        .clickable(onClick = onAddClick),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = "添加",
                    tint = AgentBrand,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}

/**
 * Relies on the default no-op lambdas for onBack and onNavigate, so nothing navigates from the
 * preview.
 */
@Preview
@Composable
private fun IntelligentAgentScreenPreview() {
    IntelligentAgentScreen()
}
