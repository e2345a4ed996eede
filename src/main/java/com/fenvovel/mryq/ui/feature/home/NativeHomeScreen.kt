/*
 * Composes the native home screen as a column: top bar, the feed list built from
 * viewModel.feedRows, optional suggestion chips and the input bar, with the interest-picker dialog
 * drawn above. Both chips and the input bar send through the local send(), which hands text to
 * viewModel.sendMessage and clears the draft. Picker visibility starts from AuthStorage, and
 * skipping or a successful submit both go through pickerHandled(). Three effects run once per
 * composition (auth check, empty launch, scroll follower), and tag loading reruns whenever
 * showPicker turns true.
 */
package com.fenvovel.mryq.ui.feature.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.ui.components.HomeStyleChatInputBar
import com.fenvovel.mryq.utils.CustomToast
import com.fenvovel.mryq.ui.navigation.routes.HomeRoutes

/**
 * The brand colour is used only for the initial loading spinner.
 */
private val HomeBrand = Color(0xFFFD6D03)

/**
 * 首页（原生）：与「问伴」的对话流。历史消息、实时卡片和欢迎卡按 HomeAiChatViewModel.feedRows 的顺序
 * 显示；底部是推荐问题和输入框。顶栏左侧进入会话记录（agent_conversation），右侧进入智能体列表。
 */
@Composable
fun NativeHomeScreen(
    onNavigate: (String) -> Unit,
    viewModel: HomeAiChatViewModel,
    pickerViewModel: HomeInterestPickerViewModel = viewModel(),
) {
    val context = LocalContext.current
    // rememberSaveable keeps the typed draft across configuration changes such as rotation.
    var input by rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()
    val rows = viewModel.feedRows
    // The agent is always the default one; nothing on this screen changes it.
    val selectedAgent = HomeDefaultAgent
    // A signed-in user who has neither skipped nor completed the interest picker sees it over home.
    var showPicker by remember { mutableStateOf(!AuthStorage.getToken().isNullOrBlank() && !AuthStorage.hasHandledHomeInterestPicker()) }
    // The handled flag is stored before hiding, so the initial check at the next visit keeps the
    // picker closed.
    fun pickerHandled() { AuthStorage.markHomeInterestPickerHandled(); showPicker = false }

    // Binds the card store and loads the feed once a token is stored; without one nothing loads
    // and sending asks the user to log in.
    LaunchedEffect(Unit) { HomeAuthCheck(viewModel, context)(this) }
    // The pet page address is not synced on the native home: the launch is empty.
    LaunchedEffect(Unit) { HomeEmptyLaunch(context)(this) }
    // Keyed on showPicker, so tags load each time it becomes true, and turning it false does not
    // reload them.
    LaunchedEffect(showPicker) { if (showPicker) pickerViewModel.loadTags() }
    // The newest row is at the bottom, so every change to a non-zero row count scrolls to it.
    LaunchedEffect(listState) {
        // it - 1 is the last row's index: 5 rows scroll to index 4. collect runs each scroll to
        // completion before taking the next count.
        PositiveCountFlow(snapshotFlow { viewModel.feedRows.size }).collect { listState.animateScrollToItem(it - 1) }
    }

    // send() calls sendMessage and clears the input right away, without waiting for the result; a
    // failure only shows a toast.
    fun send(text: String) {
        viewModel.sendMessage(
            text,
            onSuccess = {},
            onError = { CustomToast.failure(context, it) },
        )
        input = ""
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding(),
    ) {
        HomeTopBar(
            agent = selectedAgent,
            onHistoryClick = { onNavigate(HomeRoutes.AGENT_CONVERSATION) },
            onAgentsClick = { onNavigate(HomeRoutes.INTELLIGENT_AGENT) },
        )
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The spinner replaces the list only while loading with no rows; once rows exist, the
            // list stays visible during later loads.
            if (viewModel.isLoadingFeed && rows.isEmpty()) {
                CircularProgressIndicator(color = HomeBrand, modifier = Modifier.align(Alignment.Center))
            } else {
                // The avatar is read from AuthStorage on each recomposition, and orEmpty turns a
                // missing avatar into "", which the bubble shows as its grey placeholder.
                val rowContent = HomeFeedRowContent(
                    items = rows,
                    selectedAgent = selectedAgent,
                    onNavigate = onNavigate,
                    userAvatarUrl = AuthStorage.getAvatar().orEmpty(),
                )
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 12.dp, bottom = 12.dp),
                ) {
                    // rowKey is used as the item key, so keys must be unique within rows;
                    // LazyColumn rejects duplicate keys at runtime.
                    items(
                        count = rows.size,
                        key = HomeItemKeyLookup({ it.rowKey }, rows),
                        contentType = HomeItemContentTypeLookup(HomeItemsNoType, rows),
                    ) { index -> rowContent(this, index) }
                }
            }
        }
        // The chip row is left out entirely when there are no suggestions.
        if (viewModel.suggestionChips.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A chip sends its own text directly and is disabled while a send is running,
                // matching canSend below.
                items(viewModel.suggestionChips) { chip ->
                    Text(
                        text = chip,
                        color = Color(0xFF333333),
                        fontSize = 14.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .border(1.dp, Color(0xFFE5E5E5), RoundedCornerShape(16.dp))
                            .clickable(enabled = !viewModel.isSending) { send(chip) }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }
            }
        }
        // The voice, emoji and add buttons are hidden, and sending needs non-blank text with no
        // send in progress.
        HomeStyleChatInputBar(
            value = input,
            onValueChange = { input = it },
            placeholder = "和${selectedAgent.name}聊聊吧",
            isVoiceMode = false,
            showVoiceButton = false,
            showEmojiButton = false,
            showAddButton = false,
            isSending = viewModel.isSending,
            canSend = input.isNotBlank() && !viewModel.isSending,
            onSendClick = { send(input) },
        )
    }
    // The dialog sits outside the Column so it draws over the whole screen. It closes on skip or
    // on a successful submit; a failed submit toasts and stays open.
    HomeInterestPickerDialog(
        show = showPicker,
        tags = pickerViewModel.tags,
        selectedInterests = pickerViewModel.selectedInterests,
        selectedCount = pickerViewModel.selectedInterests.size,
        maxSelection = pickerViewModel.maxSelection,
        isLoadingTags = pickerViewModel.isLoadingTags,
        isSubmitting = pickerViewModel.isSubmitting,
        onToggleInterest = { pickerViewModel.toggleInterest(it) },
        onSkip = { pickerHandled() },
        onComplete = { pickerViewModel.submit(onSuccess = { pickerHandled() }, onError = { CustomToast.failure(context, it) }) },
    )
}

@Composable
private fun HomeTopBar(agent: HomeAgentItem, onHistoryClick: () -> Unit, onAgentsClick: () -> Unit) {
    // The two equal weight(1f) spacers centre the avatar and name between the two 26dp icons.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.History,
            contentDescription = "会话记录",
            tint = Color(0xFF333333),
            modifier = Modifier.size(26.dp).clickable(onClick = onHistoryClick),
        )
        Spacer(modifier = Modifier.weight(1f))
        Image(
            painter = painterResource(agent.avatarRes),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(30.dp).clip(CircleShape),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = agent.name, color = Color(0xFF1A1A1A), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.weight(1f))
        Icon(
            imageVector = Icons.Outlined.Apps,
            contentDescription = "智能体",
            tint = Color(0xFF333333),
            modifier = Modifier.size(26.dp).clickable(onClick = onAgentsClick),
        )
    }
}
