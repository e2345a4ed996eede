/*
 * Builds the cards of the home feed. Most cards go through HomeFeedCardFrame, which stacks an
 * optional cover, the card's content, a 12dp gap and a HomeFeedButtonRow with fixed labels. The
 * banner card instead lays text and one button over a full-size background image.
 * HomeActivityRecommendCard splits its activity list into one featured card plus compact rows for
 * the rest, and shows nothing when the list is empty. The internal colours and sizes are shared
 * with other files of the module; the private ones are used only here.
 */
package com.fenvovel.mryq.ui.feature.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.LocalContentColor
import coil.compose.AsyncImage

// ==================== 首页信息流卡片：配色与字号 ====================
internal val HomeFeedTitle = Color(0xFF1A1A1A)
/**
 * Body colour is used for meta rows, date and location lines and the recommend subtitle.
 */
internal val HomeFeedBody = Color(0xFF666666)
internal val HomeFeedHint = Color(0xFF999999)
internal val HomeFeedGreenBg = Color(0xFFE8F7EE)
internal val HomeFeedGreenText = Color(0xFF1AAD5B)
internal val HomeFeedPeachBg = Color(0xFFFFF0E5)
internal val HomeFeedPeachText = Color(0xFFFD6D03)
internal val HomeFeedCardTitleSize = 17.sp
internal val HomeFeedCardLeadTextSize = 18.sp
private val HomeFeedCardBg = Color.White
private val HomeFeedCardStroke = Color(0xFFEEEEEE)
/**
 * The primary brand colour fills and borders the primary button and colours the compact rows'
 * register text.
 */
private val HomeFeedPrimary = Color(0xFFFD6D03)

/** 图标 + 一行说明（时间、地点等），图标着提示色。 */
@Composable
fun HomeFeedMetaRow(icon: @Composable () -> Unit, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A fixed 16dp box centres icons of any intrinsic size, so the text always starts at the
        // same x.
        Box(modifier = Modifier.size(16.dp), contentAlignment = Alignment.Center) {
            // LocalContentColor is set to the hint colour, so an icon that takes the default tint,
            // such as a Material Icon, draws in it; an icon given an explicit tint keeps its own.
            CompositionLocalProvider(LocalContentColor provides HomeFeedHint) { icon() }
        }
        Spacer(modifier = Modifier.width(6.dp))
        // Capped at one ellipsized line, so a long time or place never makes the row taller.
        Text(text = text, color = HomeFeedBody, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** 圆角状态标签，例如「已报名」「已上传」。 */
@Composable
fun HomeFeedStatusBadge(text: String, background: Color, textColor: Color) {
    // Clip precedes background so the fill is rounded, and padding follows so the 10dp/4dp spacing
    // sits inside the fill.
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(background)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = textColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
    )
}

/** 卡片外框：可选封面在上，内容在下，按钮行在最后。 */
@Composable
private fun HomeFeedCardFrame(
    coverUrl: String?,
    modifier: Modifier,
    buttons: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first, so outer padding it carries stays outside the card. The
    // border uses the same 14dp shape as the clip, so it follows the rounded edge.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(HomeFeedCardBg)
            .border(1.dp, HomeFeedCardStroke, RoundedCornerShape(14.dp)),
    ) {
        // A null, empty or blank cover skips the image entirely, and the card starts with its
        // content; HomeInterestMeetupCard always passes null here.
        if (!coverUrl.isNullOrBlank()) {
            AsyncImage(
                model = coverUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().height(150.dp),
            )
        }
        // The button row always follows the content after a 12dp gap; there is no case without
        // buttons.
        Column(modifier = Modifier.padding(14.dp)) {
            content()
            Spacer(modifier = Modifier.height(12.dp))
            buttons()
        }
    }
}

/** 主/次两个按钮平分一行。 */
@Composable
private fun HomeFeedButtonRow(
    primaryText: String,
    onPrimaryClick: () -> Unit,
    secondaryText: String,
    onSecondaryClick: () -> Unit,
) {
    // Both buttons take weight(1f), so they split the row width minus the 10dp gap equally,
    // whatever their text length.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
        HomeFeedButton(primaryText, primary = true, onClick = onPrimaryClick, modifier = Modifier.weight(1f))
        HomeFeedButton(secondaryText, primary = false, onClick = onSecondaryClick, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun HomeFeedButton(text: String, primary: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // A 40dp height with a 20dp corner radius gives fully round ends. clickable comes after clip,
    // so the press ripple stays inside the pill.
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (primary) HomeFeedPrimary else Color.White)
            .border(1.dp, if (primary) HomeFeedPrimary else HomeFeedCardStroke, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (primary) Color.White else HomeFeedTitle,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
fun HomeSpringGalaBannerCard(
    data: HomeSpringGalaBannerData,
    onEnterGalaClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The banner is a fixed 180dp tall and clipped, so text taller than that is cut off.
    // matchParentSize lets the image fill the box without affecting its size.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(180.dp)
            .clip(RoundedCornerShape(14.dp)),
    ) {
        Image(
            painter = painterResource(data.backgroundRes),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.matchParentSize(),
        )
        Column(modifier = Modifier.padding(16.dp)) {
            HomeFeedStatusBadge(data.statusLabel, HomeFeedPeachBg, HomeFeedPeachText)
            Spacer(modifier = Modifier.height(10.dp))
            Text(text = data.title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            Text(text = data.subtitle, color = Color.White, fontSize = 14.sp)
            Spacer(modifier = Modifier.height(14.dp))
            // A fixed 150dp width is used because outside a Row there is no weight to size the
            // button.
            HomeFeedButton(data.actionText, primary = true, onClick = onEnterGalaClick, modifier = Modifier.width(150.dp))
        }
    }
}

@Composable
fun HomeUploadedProgramCard(
    data: HomeUploadedProgramData,
    onViewMyWorksClick: () -> Unit,
    onSharePosterClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Labels and callbacks are fixed per card type; the card body comes from
    // HomeUploadedProgramCardContent.
    HomeFeedCardFrame(
        coverUrl = data.coverUrl,
        modifier = modifier,
        buttons = { HomeFeedButtonRow("查看我的作品", onViewMyWorksClick, "去分享作品", onSharePosterClick) },
    ) {
        HomeUploadedProgramCardContent(data)
    }
}

@Composable
fun HomeRegisteredActivityCard(
    data: HomeRegisteredActivityData,
    onViewActivityClick: () -> Unit,
    onOpenActivityGroupClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The registered and ongoing cards share buttons and frame and differ only in the content
    // composable.
    HomeFeedCardFrame(
        coverUrl = data.coverUrl,
        modifier = modifier,
        buttons = { HomeFeedButtonRow("查看活动", onViewActivityClick, "打开活动群", onOpenActivityGroupClick) },
    ) {
        HomeRegisteredActivityCardContent(data)
    }
}

@Composable
fun HomeOngoingActivityCard(
    data: HomeOngoingActivityData,
    onViewActivityClick: () -> Unit,
    onOpenActivityGroupClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    HomeFeedCardFrame(
        coverUrl = data.coverUrl,
        modifier = modifier,
        buttons = { HomeFeedButtonRow("查看活动", onViewActivityClick, "打开活动群", onOpenActivityGroupClick) },
    ) {
        HomeOngoingActivityCardContent(data)
    }
}

@Composable
fun HomeInterestMeetupCard(
    data: HomeInterestMeetupData,
    onViewActivityClick: () -> Unit,
    onViewProfileClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    HomeFeedCardFrame(
        coverUrl = null,
        modifier = modifier,
        buttons = { HomeFeedButtonRow("查看活动", onViewActivityClick, "查看TA的主页", onViewProfileClick) },
    ) {
        // The avatar is optional, and the title takes the remaining width with up to two
        // ellipsized lines.
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (!data.avatarUrl.isNullOrBlank()) {
                AsyncImage(
                    model = data.avatarUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(40.dp).clip(CircleShape),
                )
                Spacer(modifier = Modifier.width(10.dp))
            }
            Text(
                text = data.title,
                color = HomeFeedTitle,
                fontSize = HomeFeedCardTitleSize,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = data.dateTimeLabel, color = HomeFeedBody, fontSize = 14.sp)
        Spacer(modifier = Modifier.height(6.dp))
        Text(text = data.distanceLocationLabel, color = HomeFeedBody, fontSize = 14.sp)
        Spacer(modifier = Modifier.height(8.dp))
        HomeFeedStatusBadge(data.interestTag, HomeFeedPeachBg, HomeFeedPeachText)
    }
}

/** 第一个活动作为主推展示，其余列在「还有这些也不错」下。 */
@Composable
fun HomeActivityRecommendCard(
    data: HomeActivityRecommendData,
    onRegisterActivity: (HomeRecommendedActivityItem) -> Unit,
    onViewActivityDetail: (HomeRecommendedActivityItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty activity list returns before anything is drawn, so the subText is absent too.
    val featured = data.activities.firstOrNull() ?: return
    Column(modifier = modifier.fillMaxWidth()) {
        if (data.subText.isNotBlank()) {
            Text(text = data.subText, color = HomeFeedBody, fontSize = 14.sp)
            Spacer(modifier = Modifier.height(8.dp))
        }
        HomeFeedCardFrame(
            coverUrl = featured.coverUrl,
            modifier = Modifier,
            buttons = {
                HomeFeedButtonRow(
                    "立即报名", { onRegisterActivity(featured) },
                    "查看活动详情", { onViewActivityDetail(featured) },
                )
            },
        ) {
            HomeActivityRecommendFeaturedCardContent(featured)
            // The price line shows only when priceLabel is neither null nor blank.
            featured.priceLabel?.takeIf { it.isNotBlank() }?.let {
                Spacer(modifier = Modifier.height(6.dp))
                Text(text = it, color = HomeFeedPeachText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
        }
        // The remaining activities keep their order; with a single activity the list is empty, so
        // the "more" label and its rows are skipped.
        val others = data.activities.drop(1)
        if (others.isNotEmpty()) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(text = data.moreActivitiesLabel, color = HomeFeedHint, fontSize = 13.sp)
            others.forEach { activity ->
                Spacer(modifier = Modifier.height(8.dp))
                // Tapping the row opens the detail, but the register text inside has its own
                // clickable, so a tap on it registers instead.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(HomeFeedCardBg)
                        .border(1.dp, HomeFeedCardStroke, RoundedCornerShape(10.dp))
                        .clickable { onViewActivityDetail(activity) }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = activity.displayTitle(),
                            color = HomeFeedTitle,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The subtitle falls back to startTimeLabel when displaySubText() returns
                        // null.
                        Text(
                            text = activity.displaySubText() ?: activity.startTimeLabel,
                            color = HomeFeedHint,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // padding follows clickable, so the 8dp start gap is part of the register
                    // touch area.
                    Text(
                        text = "报名",
                        color = HomeFeedPrimary,
                        fontSize = 14.sp,
                        modifier = Modifier.clickable { onRegisterActivity(activity) }.padding(start = 8.dp),
                    )
                }
            }
        }
    }
}
