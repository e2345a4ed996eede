/*
 * Renders home feed cards with Compose. A message row shows optional lead text above one card, and
 * the renderer picks a card composable for each card kind, wiring its clicks to buttons taken from
 * the card. Clicks are launched in the row's coroutine scope and passed to a
 * HomeFeedCardActionHandler, which is rebuilt only when onNavigate changes. The welcome row shows
 * a gala banner with default data and sends a placeholder onboarding card with a fixed enter
 * button. When a card has no enabled button for an action, a built-in fallback with a fixed label
 * and action string is used instead.
 */
package com.fenvovel.mryq.ui.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

private val HomeFeedAssistantBubbleBg = Color(0xFFF5F5F5)

private val HomeFeedCardBorder = Color(0xFFEEEEEE)

/**
 * Gives null when leadText is null, empty or whitespace only, otherwise the trimmed text; for
 * example "  Hi \n" becomes "Hi", while "   " becomes null and hides the intro.
 */
private fun resolveHomeFeedIntroText(card: HomeFeedCardItem): String? =
    card.leadText?.trim()?.takeIf { it.isNotBlank() }

@Composable
private fun HomeFeedAssistantIntroText(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        color = Color(0xFF333333),
        fontSize = HomeFeedCardLeadTextSize,
        lineHeight = 26.sp,
        fontWeight = FontWeight.Bold,
        modifier = modifier.padding(bottom = 10.dp),
    )
}

// First enabled button of the card for the given action, otherwise the fallback.
internal fun HomeFeedCardItem.buttonFor(action: String, fallback: HomeFeedCardButton): HomeFeedCardButton {
    // A disabled button with a matching action is skipped, so a card whose only share_work button
    // is disabled still gets the enabled fallback; among several enabled matches, list order
    // decides.
    return buttons.firstOrNull { it.enabled && it.action == action } ?: fallback
}

@Composable
fun HomeFeedCardMessageRow(
    card: HomeFeedCardItem,
    streamGeneration: Int,
    onNavigate: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The scope is tied to this composition, so click work launched here is cancelled when the row
    // leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    // Keyed only on onNavigate, so the handler keeps the context it captured first until a new
    // onNavigate lambda arrives.
    val handler = remember(onNavigate) { HomeFeedCardActionHandler(context, onNavigate) }
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        // The intro line is composed only when resolveHomeFeedIntroText returns a value.
        resolveHomeFeedIntroText(card)?.let { HomeFeedAssistantIntroText(it) }
        // Primary and secondary clicks end in the same handler call; they differ only in which
        // button the renderer hands over.
        HomeFeedCardRenderer(
            card = card,
            onPrimaryClick = { button ->
                coroutineScope.launch { handler.onButtonClick(card, button) }
            },
            onSecondaryClick = { button ->
                coroutineScope.launch { handler.onButtonClick(card, button) }
            },
            onEnterGalaClick = {
                coroutineScope.launch {
                    // The enter_gala button is looked up on the card at click time, so a card
                    // without an enabled one still navigates through the fallback button.
                    handler.onButtonClick(
                        card,
                        card.buttonFor(
                            "enter_gala",
                            HomeFeedCardButton("进入社区春晚", HomeFeedButtonStyle.Primary, "enter_gala", true),
                        ),
                    )
                }
            },
        )
    }
}

@Composable
fun HomeWelcomeFeedCardRow(
    streamGeneration: Int,
    onNavigate: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Same handler setup as the message row, with the same onNavigate key and the context captured
    // first.
    val handler = remember(onNavigate) { HomeFeedCardActionHandler(context, onNavigate) }
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        // The banner uses default HomeSpringGalaBannerData instead of data parsed from a feed
        // card.
        HomeSpringGalaBannerCard(
            data = HomeSpringGalaBannerData(),
            onEnterGalaClick = {
                coroutineScope.launch {
                    // The welcome row has no backing feed card, so a placeholder onboarding card is used.
                    handler.onButtonClick(
                        HomeFeedCardItem("welcome_mock", HomeFeedCardKind.GalaOnboarding),
                        HomeFeedCardButton("进入社区春晚", HomeFeedButtonStyle.Primary, "enter_gala", true),
                    )
                }
            },
        )
    }
}

@Composable
fun HomeFeedCardRenderer(
    card: HomeFeedCardItem,
    onPrimaryClick: (HomeFeedCardButton) -> Unit,
    onSecondaryClick: (HomeFeedCardButton) -> Unit,
    onEnterGalaClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // All five buttons are resolved on every composition whatever the kind; each branch below uses
    // at most two of them, and ActivityRecommend and TextReply use none.
    val viewActivity = card.buttonFor(
        "view_activity",
        HomeFeedCardButton("查看活动", HomeFeedButtonStyle.Primary, "view_activity", true),
    )
    val openActivityGroup = card.buttonFor(
        "open_activity_group",
        HomeFeedCardButton("打开活动群", HomeFeedButtonStyle.Secondary, "open_activity_group", true),
    )
    val viewMyWorks = card.buttonFor(
        "view_my_works",
        HomeFeedCardButton("查看我的作品", HomeFeedButtonStyle.Primary, "view_my_works", true),
    )
    val shareWork = card.buttonFor(
        "share_work",
        HomeFeedCardButton("去分享作品", HomeFeedButtonStyle.Secondary, "share_work", true),
    )
    val viewProfile = card.buttonFor(
        "view_profile",
        HomeFeedCardButton("查看TA的主页", HomeFeedButtonStyle.Secondary, "view_profile", true),
    )
    // Each branch converts the card into data for its kind through HomeFeedCardParser and maps the
    // card's two tap targets to primary and secondary clicks.
    when (card.kind) {
        HomeFeedCardKind.GalaOnboarding -> {
            HomeSpringGalaBannerCard(
                data = HomeFeedCardParser.toSpringGalaBannerData(card),
                onEnterGalaClick = onEnterGalaClick,
                modifier = modifier,
            )
        }
        HomeFeedCardKind.WorkUploaded -> {
            HomeUploadedProgramCard(
                data = HomeFeedCardParser.toUploadedProgramData(card),
                onViewMyWorksClick = { onPrimaryClick(viewMyWorks) },
                onSharePosterClick = { onSecondaryClick(shareWork) },
                modifier = modifier,
            )
        }
        HomeFeedCardKind.ActivityRegistered -> {
            HomeRegisteredActivityCard(
                data = HomeFeedCardParser.toRegisteredActivityData(card),
                onViewActivityClick = { onPrimaryClick(viewActivity) },
                onOpenActivityGroupClick = { onSecondaryClick(openActivityGroup) },
                modifier = modifier,
            )
        }
        HomeFeedCardKind.ActivityReminder -> {
            HomeOngoingActivityCard(
                data = HomeFeedCardParser.toOngoingActivityData(card),
                onViewActivityClick = { onPrimaryClick(viewActivity) },
                onOpenActivityGroupClick = { onSecondaryClick(openActivityGroup) },
                modifier = modifier,
            )
        }
        HomeFeedCardKind.CompanionActivityRecommend -> {
            HomeInterestMeetupCard(
                data = HomeFeedCardParser.toCompanionActivityRecommendData(card),
                onViewActivityClick = { onPrimaryClick(viewActivity) },
                onViewProfileClick = { onSecondaryClick(viewProfile) },
                modifier = modifier,
            )
        }
        // Here the buttons come from the parser for the tapped activity, not from the card's
        // button list, so buttonFor and its fallbacks play no part.
        HomeFeedCardKind.ActivityRecommend -> {
            HomeActivityRecommendCard(
                data = HomeFeedCardParser.toActivityRecommendData(card),
                onRegisterActivity = { activity ->
                    onPrimaryClick(HomeFeedCardParser.registerButtonFor(activity))
                },
                onViewActivityDetail = { activity ->
                    onSecondaryClick(HomeFeedCardParser.viewDetailButtonFor(activity))
                },
                modifier = modifier,
            )
        }
        HomeFeedCardKind.TextReply -> {
            // A null textReply is shown as an empty bubble rather than being skipped.
            HomeFeedTextReplyBubble(text = card.textReply.orEmpty(), modifier = modifier)
        }
    }
}

@Composable
private fun HomeFeedTextReplyBubble(text: String, modifier: Modifier = Modifier) {
    // Clip, background and border share the same 14dp rounded shape so the fill and the outline
    // meet at the corners; padding comes last so the text sits inside the border.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(HomeFeedAssistantBubbleBg)
            .border(1.dp, HomeFeedCardBorder, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(
            text = text,
            color = Color(0xFF333333),
            fontSize = 15.sp,
            lineHeight = 22.sp,
        )
    }
}
