/*
 * Builds the group chat page. The message list comes from GroupChatViewModel's uiState, and all
 * input-side state lives here as remembered MutableStates: typed text, picked image and video
 * Uris, upload flags, panel, voice mode and recording flags. That state is handed to
 * GroupChatInputContent, whose send callback sends text at once and then uploads media in a
 * coroutine. Each list row is drawn by ChatItemContent, which reaches the bubble composables below
 * through the wrappers in ChatItemContentCalls.kt. A non-null playingVideo opens a full-screen
 * player dialog. The file ends with a set of bubble variants and a helper that rounds the corners
 * of a local bitmap.
 */
package com.fenvovel.mryq.ui.feature.message

import android.media.MediaPlayer
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fenvovel.mryq.R
import com.fenvovel.mryq.ui.components.CommonHeader
import com.fenvovel.mryq.ui.components.FeedImagePreviewOverlay
import com.fenvovel.mryq.ui.components.rememberRuntimePermissionRequester
import com.fenvovel.mryq.ui.components.rememberFeedImagePreviewState
import com.fenvovel.mryq.ui.feature.activity.ActivityVoiceRecorder
import com.fenvovel.mryq.ui.feature.video.VideoPlayer
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.launch

/** 当前正在播放的聊天视频（按 url 区分，[messageId] 即视频 url）。 */
data class ChatPlayingVideo(val messageId: String)

/**
 * 群聊页：顶部群名与成员入口，中间消息流（文本 / 语音 / 图片 / 视频 / 活动卡片），底部输入栏（文本、语音、图片、视频）。
 * 消息的收发与 WebSocket 推送由 [GroupChatViewModel] 负责。
 */
@Composable
fun GroupChatScreen(
    groupId: String = "group_3d0932f8",
    groupName: String? = null,
    joined: Boolean = false,
    onBack: () -> Unit = {},
    onMembersClick: () -> Unit = {},
    onNavigate: (String) -> Unit = {}
) {
    val context = LocalContext.current
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so the same
    // ViewModel survives recomposition and configuration changes.
    val viewModel: GroupChatViewModel = viewModel()
    // Every new uiState value recomposes the screen. messages, title, memberCount, error and
    // scrollToLatestNonce are all read from this snapshot.
    val state by viewModel.uiState.collectAsState()
    val listState = rememberLazyListState()
    val imagePreviewState = rememberFeedImagePreviewState()
    // null means no video dialog. Setting a value opens the dialog at the end of this function,
    // and closing the dialog sets it back to null.
    val playingVideo = remember { mutableStateOf<ChatPlayingVideo?>(null) }
    val inputText = remember { mutableStateOf("") }
    // A snapshot list, so adding or removing Uris recomposes the preview row. Uris are unique in
    // it because the picker callback filters out duplicates.
    val selectedImageUris = remember { mutableStateListOf<Uri>() }
    val selectedVideoUri = remember { mutableStateOf<Uri?>(null) }
    // These two flags go to sendImages / sendVideo and to the input bar. The upload code sets them
    // while an upload runs.
    val isUploadingImages = remember { mutableStateOf(false) }
    val isUploadingVideo = remember { mutableStateOf(false) }
    val bottomPanel = remember { mutableStateOf(BottomPanel.None) }
    val isVoiceMode = remember { mutableStateOf(false) }
    val isRecording = remember { mutableStateOf(false) }
    val voiceCancelPending = remember { mutableStateOf(false) }
    // Remembered so one recorder instance lives for the whole time the screen is shown.
    // Recomposition does not recreate it.
    val voiceRecorder = remember { ActivityVoiceRecorder(context) }
    val coroutineScope = rememberCoroutineScope()
    val permissionRequester = rememberRuntimePermissionRequester()
    // 80dp is converted to pixels with the current density, so the threshold passed to the input
    // bar depends on the device. At density 3.0 it is 240px.
    val voiceCancelThresholdPx = with(LocalDensity.current) { 80.dp.toPx() }
    // 多选图片时跳过已选中的（预览行按 Uri 作 key）。
    val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        selectedImageUris.addAll(uris.distinct().filterNot { it in selectedImageUris })
    }
    // The video picker returns at most one Uri, and null when the user backs out. A new pick
    // replaces any earlier unsent video.
    val videoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) selectedVideoUri.value = uri
    }

    // Keyed only on groupId. A changed groupName alone does not call bind again.
    LaunchedEffect(groupId) { viewModel.bind(groupId, groupName) }
    // Keyed on the error value. The message is shown as a failure toast and then consumeError is
    // called on the ViewModel.
    LaunchedEffect(state.error) {
        state.error?.let {
            CustomToast.failure(context, it)
            viewModel.consumeError()
        }
    }
    // Each new nonce (and the first page) scrolls to the newest message at the bottom.
    LaunchedEffect(state.scrollToLatestNonce, state.messages.size) {
        // scrollToItem jumps without animation. With 30 messages it shows index 29. The isNotEmpty
        // check keeps lastIndex, which is -1 on an empty list, from being used.
        if (state.messages.isNotEmpty()) listState.scrollToItem(state.messages.lastIndex)
    }

    Scaffold(
        topBar = {
            CommonHeader {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.back_left),
                        contentDescription = null,
                        modifier = Modifier
                            .size(24.dp)
                            .align(Alignment.CenterStart)
                            .clickable { onBack() },
                        contentScale = ContentScale.Fit
                    )
                    // Only a positive count is shown. A title of "跑团" with 12 members shows
                    // "跑团(12)", and a count of 0 or null shows the title alone.
                    val count = state.memberCount?.takeIf { it > 0 }
                    Text(
                        text = if (count != null) "${state.title}($count)" else state.title,
                        modifier = Modifier.align(Alignment.Center),
                        color = Color.Black,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = "成员",
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .clickable { onMembersClick() },
                        color = Color(0xFF333333),
                        fontSize = 15.sp
                    )
                }
                HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFEEEEEE))
            }
        },
        bottomBar = {
            GroupChatInputContent(
                selectedImageUris = selectedImageUris,
                voiceCancelThresholdPx = voiceCancelThresholdPx,
                context = context,
                voiceRecorder = voiceRecorder,
                coroutineScope = coroutineScope,
                permissionRequester = permissionRequester,
                uploadAndSendVoice = { file -> coroutineScope.launch { context.uploadAndSendVoice(viewModel, file) } },
                brand = GroupChatBrand,
                sendCurrentMessage = {
                    // 文本立即发送；选中的图片 / 视频逐个上传后发送，上传完成再清空预览。
                    if (inputText.value.isNotBlank()) {
                        // Text is sent and the box cleared before any media upload starts, so text
                        // never waits on uploads.
                        viewModel.sendText(inputText.value)
                        // Clearing here, not after the coroutine, also means a second tap right
                        // away does not send the same text again.
                        inputText.value = ""
                    }
                    val images = selectedImageUris.toList()
                    val video = selectedVideoUri.value
                    coroutineScope.launch {
                        // Only after sendImages returns are the images removed. removeAll takes
                        // only the copied Uris, so newer picks stay in the preview.
                        if (images.isNotEmpty()) {
                            sendImages(images, context, viewModel, isUploadingImages)
                            selectedImageUris.removeAll(images)
                        }
                        // The video preview is cleared only if it still holds the Uri that was
                        // sent. If the user picked another video during the upload, that one
                        // stays.
                        if (video != null) {
                            sendVideo(context, viewModel, isUploadingVideo, video)
                            if (selectedVideoUri.value == video) selectedVideoUri.value = null
                        }
                    }
                },
                imagePickerLauncher = imagePickerLauncher,
                videoPickerLauncher = videoPickerLauncher,
                selectedVideoUri = selectedVideoUri,
                isUploadingImages = isUploadingImages,
                isUploadingVideo = isUploadingVideo,
                inputText = inputText,
                bottomPanel = bottomPanel,
                isVoiceMode = isVoiceMode,
                isRecording = isRecording,
                voiceCancelPending = voiceCancelPending
            )()
        },
        containerColor = Color(0xFFF5F5F5)
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The join banner is shown only when the caller passes joined = true. It sits above
            // the list and is not part of the scroll.
            if (joined) {
                JoinSuccessBanner()
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                val messages = state.messages
                // Rebuilt each time the list content runs, so it always sees the current messages
                // list and callbacks.
                val itemContent = ChatItemContent(messages, viewModel, imagePreviewState, context, onNavigate, playingVideo)
                // Each row gets a contentType from ItemContentTypeLookup, so the lazy list reuses
                // row layouts only between rows of the same type. Each row is drawn by calling
                // itemContent with the item scope, the index, the current Composer and 0 as the
                // changed flags.
                items(
                    count = messages.size,
                    contentType = ItemContentTypeLookup(NullItemContentType, messages)
                ) { index -> itemContent(this, index, currentComposer, 0) }
            }
        }
    }
    // Called after the Scaffold, so the image preview overlay is drawn above the whole page.
    FeedImagePreviewOverlay(imagePreviewState)
    // A tapped chat video plays full screen until closed.
    playingVideo.value?.let { video ->
        Dialog(
            onDismissRequest = { playingVideo.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                // messageId holds the video url here, so it goes straight to the player.
                VideoPlayer(url = video.messageId, isVisible = true)
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(16.dp)
                        .clickable { playingVideo.value = null }
                ) { GroupChatCloseIcon() }
            }
        }
    }
}

/**
 * The same green is used for sender badges in LeftRow and is passed to the input bar as its brand
 * color.
 */
private val GroupChatBrand = Color(0xFF8CC63F)

@Composable
internal fun JoinSuccessBanner() {
    Text(
        text = "已成功加入该群聊",
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFFFF7E0))
            .padding(vertical = 8.dp),
        color = Color(0xFF8A6D1F),
        fontSize = 13.sp,
        textAlign = androidx.compose.ui.text.style.TextAlign.Center
    )
}

@Composable
internal fun TimeDivider(text: String, kind: ChatTimeKind, highlightName: String?) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        val shown = if (kind == ChatTimeKind.MemberJoin && !highlightName.isNullOrBlank()) "$highlightName $text" else text
        Text(text = shown, color = Color(0xFF999999), fontSize = 12.sp)
    }
}

@Composable
private fun ChatAvatar(url: String?, res: Int) {
    AsyncImage(
        model = url?.takeIf { it.isNotBlank() } ?: res,
        contentDescription = null,
        placeholder = painterResource(res),
        error = painterResource(res),
        contentScale = ContentScale.Crop,
        modifier = Modifier.size(40.dp).clip(CircleShape)
    )
}

@Composable
private fun LeftRow(avatarUrl: String?, avatarRes: Int, name: String, badge: String?, content: @Composable () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        ChatAvatar(avatarUrl, avatarRes)
        Spacer(Modifier.width(8.dp))
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = name, color = Color(0xFF666666), fontSize = 12.sp)
                if (!badge.isNullOrBlank()) {
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = badge,
                        color = Color.White,
                        fontSize = 10.sp,
                        modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(GroupChatBrand).padding(horizontal = 4.dp)
                    )
                }
            }
            Spacer(Modifier.size(4.dp))
            content()
        }
    }
}

@Composable
private fun RightRow(avatarUrl: String?, avatarRes: Int, messageId: String, status: MessageSendStatus, onRetry: (String) -> Unit, content: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        when (status) {
            MessageSendStatus.Sending -> Text("发送中", color = Color(0xFF999999), fontSize = 11.sp, modifier = Modifier.align(Alignment.CenterVertically))
            MessageSendStatus.Failed -> Text(
                "!重发",
                color = Color.Red,
                fontSize = 12.sp,
                modifier = Modifier.align(Alignment.CenterVertically).clickable { onRetry(messageId) }
            )
            MessageSendStatus.Sent -> Unit
        }
        Spacer(Modifier.width(6.dp))
        content()
        Spacer(Modifier.width(8.dp))
        ChatAvatar(avatarUrl, avatarRes)
    }
}

@Composable
private fun TextBubble(text: String, bg: Color) {
    Text(
        text = text,
        color = Color(0xFF222222),
        fontSize = 16.sp,
        modifier = Modifier
            .widthIn(max = 240.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .padding(horizontal = 12.dp, vertical = 9.dp)
    )
}

@Composable
internal fun LeftTextBubble(item: ChatItem.LeftText) {
    LeftRow(item.leftAvatarUrl, item.leftAvatarRes, item.senderName, item.senderBadge) {
        TextBubble(item.text, Color.White)
    }
}

@Composable
internal fun RightTextBubble(item: ChatItem.RightText, onRetry: (String) -> Unit) {
    RightRow(item.rightAvatarUrl, item.rightAvatarRes, item.messageId, item.status, onRetry) {
        TextBubble(item.text, Color(0xFFE4FB78))
    }
}

/** 点击播放/停止语音；离开组合时释放播放器。 */
@Composable
private fun VoiceBubble(voiceUrl: String?, seconds: Int, bg: Color) {
    // Each voice bubble holds its own player. A non-null value means it is playing or preparing,
    // and null means idle.
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val context = LocalContext.current
    // Keyed on voiceUrl, so the effect is disposed and run again when the bubble is reused for
    // another clip, as well as when it leaves composition.
    DisposableEffect(voiceUrl) { VoiceBubbleDisposable(player) }
    // Width grows 2dp per second up to 60 seconds. 5s gives 80dp, and 60s or more gives 190dp. A
    // null or blank url makes the bubble not clickable.
    Text(
        text = "((·  ${seconds}\"",
        color = Color(0xFF222222),
        fontSize = 15.sp,
        modifier = Modifier
            .width((70 + seconds.coerceAtMost(60) * 2).dp)
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .clickable(enabled = !voiceUrl.isNullOrBlank()) {
                // A tap while a player exists stops playback by releasing it. The next tap creates
                // a new player from the start.
                val current = player.value
                if (current != null) {
                    current.release()
                    player.value = null
                } else {
                    // Created outside runCatching so it can still be released if setDataSource or
                    // prepareAsync throws. Then the state stays null and a failure toast is shown.
                    val created = MediaPlayer()
                    player.value = runCatching {
                        created.apply {
                            setDataSource(voiceUrl)
                            // When playback ends, the player releases itself and clears the state,
                            // so the next tap starts again.
                            setOnCompletionListener { it.release(); player.value = null }
                            prepareAsync()
                            setOnPreparedListener { it.start() }
                        }
                    }.onFailure {
                        created.release()
                        CustomToast.failure(context, "语音播放失败")
                    }.getOrNull()
                }
            }
            .padding(horizontal = 12.dp, vertical = 9.dp)
    )
}

@Composable
internal fun LeftVoiceBubble(item: ChatItem.LeftVoice) {
    // Voice messages from others never show a sender badge, unlike text messages.
    LeftRow(item.leftAvatarUrl, item.leftAvatarRes, item.senderName, null) {
        VoiceBubble(item.voiceUrl, item.seconds, Color.White)
    }
}

@Composable
internal fun RightVoiceBubble(item: ChatItem.RightVoice, onRetry: (String) -> Unit = {}) {
    RightRow(item.rightAvatarUrl, item.rightAvatarRes, item.messageId, item.status, onRetry) {
        VoiceBubble(item.voiceUrl, item.duration, Color(0xFFE4FB78))
    }
}

@Composable
private fun ImageBubble(url: String, onPreview: (String) -> Unit) {
    // A fixed 140dp square, cropped to fill. The grey background shows while the image loads or if
    // it fails. A tap passes the image url to onPreview.
    AsyncImage(
        model = url,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier
            .size(140.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFEEEEEE))
            .clickable { onPreview(url) }
    )
}

@Composable
internal fun LeftImageBubble(item: ChatItem.LeftImage, onPreview: (String) -> Unit) {
    LeftRow(item.leftAvatarUrl, item.leftAvatarRes, item.senderName, null) { ImageBubble(item.imageUrl, onPreview) }
}

@Composable
internal fun RightImageBubble(item: ChatItem.RightImage, onPreview: (String) -> Unit, onRetry: (String) -> Unit) {
    RightRow(item.rightAvatarUrl, item.rightAvatarRes, item.messageId, item.status, onRetry) {
        ImageBubble(item.imageUrl, onPreview)
    }
}

@Composable
private fun VideoBubble(messageId: String, videoUrl: String, coverUrl: String?, onPlay: (String, String) -> Unit) {
    // A fixed 140x180dp tile. Note the argument order on tap: onPlay gets the video url first and
    // the message id second.
    Box(
        modifier = Modifier
            .size(140.dp, 180.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF333333))
            .clickable { onPlay(videoUrl, messageId) },
        contentAlignment = Alignment.Center
    ) {
        // Without a cover the tile stays dark grey with only the play mark.
        if (!coverUrl.isNullOrBlank()) {
            AsyncImage(model = coverUrl, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
        Text(text = "▶", color = Color.White, fontSize = 24.sp)
    }
}

@Composable
internal fun LeftVideoBubble(item: ChatItem.LeftVideo, onPlay: (String, String) -> Unit) {
    LeftRow(item.leftAvatarUrl, item.leftAvatarRes, item.senderName, null) {
        VideoBubble(item.messageId, item.videoUrl, item.coverUrl, onPlay)
    }
}

@Composable
internal fun RightVideoBubble(item: ChatItem.RightVideo, onPlay: (String, String) -> Unit, onRetry: (String) -> Unit) {
    RightRow(item.rightAvatarUrl, item.rightAvatarRes, item.messageId, item.status, onRetry) {
        VideoBubble(item.messageId, item.videoUrl, item.coverUrl, onPlay)
    }
}

/** 活动分享卡片，点击进入活动详情。 */
@Composable
internal fun LeftActivityCardBubble(item: ChatItem.LeftActivityCard, onNavigate: (String) -> Unit) {
    LeftRow(item.leftAvatarUrl, item.leftAvatarRes, item.senderName, item.senderBadge) {
        // The whole card is one click target. It navigates to the route "activity_detail/" plus
        // the activity id, so activity 42 opens "activity_detail/42".
        Column(
            modifier = Modifier
                .width(240.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White)
                .clickable { onNavigate("activity_detail/${item.activityId}") }
                .padding(10.dp)
        ) {
            Text(text = item.title, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.size(6.dp))
            Text(text = item.time, fontSize = 12.sp, color = Color(0xFF666666))
            Text(text = item.location, fontSize = 12.sp, color = Color(0xFF666666), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The cover image and its spacer are added only for a non-blank url, so cards without
            // images are shorter.
            if (!item.imageUrl.isNullOrBlank()) {
                Spacer(Modifier.size(6.dp))
                AsyncImage(
                    model = item.imageUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().size(120.dp).clip(RoundedCornerShape(6.dp))
                )
            }
        }
    }
}

// ── GroupChatPaddingContent 使用的气泡 ──────────────────────────────

@Composable
internal fun ChatTimeDivider(item: ChatItem.Time) {
    // Same output as TimeDivider, taking its three fields from the Time item.
    TimeDivider(item.text, item.kind, item.highlightName)
}

/**
 * 左侧文本气泡，底色为 [bgColor]。[clipIosLikeImage]（图片地址、x / y 圆角半径）是气泡内图片的预览入口；
 * 纯文本消息没有图片，不会调用它。
 */
@Composable
internal fun ChatLeftTextBubble(item: ChatItem.LeftText, bgColor: Color, clipIosLikeImage: (String, Float, Float) -> Unit) {
    LeftRow(item.leftAvatarUrl, item.leftAvatarRes, item.senderName, item.senderBadge) {
        TextBubble(item.text, bgColor)
    }
}

/** 右侧文本气泡，底色为 [bgColor]；[clipIosLikeImage] 同 [ChatLeftTextBubble]。 */
@Composable
internal fun ChatRightTextBubble(item: ChatItem.RightText, bgColor: Color, clipIosLikeImage: (String, Float, Float) -> Unit) {
    // The retry callback here does nothing, so tapping "!重发" on a failed message in this variant
    // has no effect.
    RightRow(item.rightAvatarUrl, item.rightAvatarRes, item.messageId, item.status, {}) {
        TextBubble(item.text, bgColor)
    }
}

/** 只有图片、不带头像的气泡。 */
@Composable
internal fun ChatImageBubble(imagePath: String) {
    // The preview callback does nothing, so tapping the image has no effect.
    ImageBubble(imagePath) {}
}

/** 视频气泡：[isLeft] 为 true 时按左侧（他人）样式，点击交给 [onTogglePlay]；[playingId] 为正在播放的视频。 */
@Composable
internal fun ChatVideoBubble(item: ChatItem, isLeft: Boolean, playingId: String?, onTogglePlay: () -> Unit) {
    // The drawn side follows the item type. A LeftVideo is drawn only when isLeft is true, while a
    // RightVideo is drawn whatever isLeft is. A LeftVideo with isLeft false, or any other item
    // type, draws nothing. Both callbacks drop the url and id and just call onTogglePlay.
    if (isLeft && item is ChatItem.LeftVideo) {
        LeftVideoBubble(item) { _, _ -> onTogglePlay() }
    } else if (item is ChatItem.RightVideo) {
        RightVideoBubble(item, { _, _ -> onTogglePlay() }, {})
    }
}

/** 活动卡片：点击卡片为报名入口 [onJoin]。 */
@Composable
internal fun LeftActivityCardBubble(item: ChatItem.LeftActivityCard, onJoin: () -> Unit, onMore: () -> Unit) {
    // Calls the two-argument LeftActivityCardBubble above. Its lambda ignores the route, so
    // tapping the card calls onJoin instead of navigating.
    LeftActivityCardBubble(item) { onJoin() }
}

/** 预览用的图片：裁好的位图及其来源地址。 */
internal data class FeedPreviewImage(val bitmap: android.graphics.Bitmap, val sourceUri: String)

/** 按来源地址打开图片预览。 */
internal fun com.fenvovel.mryq.ui.components.FeedImagePreviewState.show(image: FeedPreviewImage) = show(listOf(image.sourceUri))

/**
 * 读取本地图片并裁成圆角（x 半径 [roundedRadius]，y 半径 [cornerRadius]，单位像素）；读不出时为 null。
 */
internal fun clipImage(uri: String, roundedRadius: Float, cornerRadius: Float): android.graphics.Bitmap? {
    val source = android.graphics.BitmapFactory.decodeFile(Uri.parse(uri).path ?: uri) ?: return null
    /**
     * The output has the same size as the source. ARGB_8888 has an alpha channel, so the parts
     * outside the rounded rectangle stay transparent.
     */
    val out = android.graphics.Bitmap.createBitmap(source.width, source.height, android.graphics.Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(out)
    val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    /**
     * The shader paints the source pixels inside whatever shape is drawn. CLAMP matters only at
     * the edges, because the rectangle matches the bitmap bounds exactly.
     */
    paint.shader = android.graphics.BitmapShader(source, android.graphics.Shader.TileMode.CLAMP, android.graphics.Shader.TileMode.CLAMP)
    /**
     * A rounded rectangle over the full bitmap, with x corner radius roundedRadius and y corner
     * radius cornerRadius in pixels. Equal values give circular corners.
     */
    canvas.drawRoundRect(0f, 0f, source.width.toFloat(), source.height.toFloat(), roundedRadius, cornerRadius, paint)
    return out
}
