/*
 * Collects a review of an activity or course: three ratings, tags, up to 100 characters of text
 * (typed or transcribed from voice) and up to nine images, then hands them to onPublish. All form
 * state is Compose state held in PublishCommentScreen. Each picked image starts its own upload
 * coroutine, and publishing is enabled only once every shown image has a file id, a tag is chosen
 * and the trimmed text is long enough. Preset tags load from ActivityRemoteRepository when an id
 * is given, with local defaults otherwise. Voice input passes a dialog and two permission requests
 * before AsrVoiceRecorder starts, and it stops after ten seconds.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.api.upload.UploadResult
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.FeedImagePreviewOverlay
import com.fenvovel.mryq.ui.components.RuntimePermissionResult
import com.fenvovel.mryq.ui.components.openFeedImagePreview
import com.fenvovel.mryq.ui.components.rememberFeedImagePreviewState
import com.fenvovel.mryq.ui.components.rememberRuntimePermissionRequester
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Checked against the trimmed text, so "  abcd " counts as 4 characters and keeps the publish
 * button disabled.
 */
private const val MIN_COMMENT_LENGTH = 5

/**
 * Renders the review form and owns all of its state; nothing is sent from here except what goes
 * through onPublish, whose arguments are the raw text, uploaded file ids, null, selected tags, a
 * snapshot of the ratings and false. The FlowRow of tags needs the experimental layout opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PublishCommentScreen(
    id: String = "",
    contentType: String = "activity",
    itemTitle: String = "紫荆社区开展\"清明祭英烈\"主题活动",
    itemDate: String = "2026.03.10周三",
    itemLocation: String = "江西省林业科学院",
    onBack: () -> Unit = {},
    onPublish: (String, List<String>, String?, List<String>, Map<String, Int>, Boolean) -> Unit = { _, _, _, _, _, _ -> },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // ifEmpty only replaces an empty string, so a title of a single space is shown as it is.
    val displayTitle = itemTitle.ifEmpty { "活动" }
    val displayTime = itemDate.ifEmpty { "时间未定" }
    val displayLocation = itemLocation.ifEmpty { "地点未定" }

    var commentText by remember { mutableStateOf("") }
    var isRecording by remember { mutableStateOf(false) }
    // Seeded with 5 for each of the three keys, so an untouched form publishes all three ratings
    // at 5.
    val ratings = remember {
        mutableStateMapOf(
            "心情" to 5,
            "趣味" to 5,
            "性价比" to 5
        )
    }
    val selectedTags = remember { mutableStateListOf<String>() }
    // Recomputed on every recomposition; it is the fallback for a blank id, a failed fetch, an
    // empty result and the loading state.
    val defaultPresetTags = if (contentType == "activity") {
        listOf("活动不错", "交通便利", "玩的开心", "拍照很美")
    } else {
        listOf("讲得很好", "干货满满", "通俗易懂", "非常实用")
    }
    val presetTagRepository = remember { ActivityRemoteRepository() }
    // Keyed on contentType, so switching between activity and course resets the list to the
    // matching defaults before the effect reloads it.
    var presetTags by remember(contentType) { mutableStateOf(defaultPresetTags) }
    var isLoadingPresetTags by remember { mutableStateOf(false) }

    // Load the preset review tags for this content type, falling back to the defaults
    LaunchedEffect(id, contentType) {
        // Without an id no request is made and the defaults stay in place.
        if (id.isBlank()) return@LaunchedEffect
        // Any contentType other than "course" is requested and filtered as "activity".
        val targetType = if (contentType == "course") "course" else "activity"
        isLoadingPresetTags = true
        try {
            when (val result = presetTagRepository.getReviewPresetTags(targetType)) {
                is NetworkResult.Success -> {
                    // An is_active of null counts as active, and a null sort_order sorts as 0. For
                    // example, tags ("A", 1), (" A ", 2) and ("B", 3) sort to B, " A ", A, trim to
                    // B, A, A, and distinct leaves B, A.
                    val tags = (result.data?.list ?: emptyList())
                        .asSequence()
                        .filter { it.is_active != false }
                        .filter { it.target_type.isNullOrBlank() || it.target_type == targetType }
                        .sortedByDescending { it.sort_order ?: 0 }
                        .mapNotNull { it.tag?.trim() }
                        .filter { it.isNotBlank() }
                        .distinct()
                        .toList()
                    presetTags = tags.ifEmpty { defaultPresetTags }
                }
                is NetworkResult.Error -> {
                    presetTags = defaultPresetTags
                }
            }
        } finally {
            // Placed in finally so the tag row leaves the loading state even when the request
            // throws or the effect is cancelled.
            isLoadingPresetTags = false
        }
    }

    // Holds the file ids of finished uploads. Its size is compared with imageUris.size to tell
    // whether every shown image has uploaded.
    val uploadedImageIds = remember { mutableStateListOf<String>() }
    // Lets removing an image also drop the file id that its upload produced.
    val uploadedIdByUri = remember { mutableStateMapOf<Uri, String>() }
    // Incremented on each recording start, so the ten-second timer of an older recording can tell
    // that it no longer owns the recorder.
    var recordingSession by remember { mutableStateOf(0) }
    val imagePreviewState = rememberFeedImagePreviewState()
    // Holds the images in display order, including ones whose upload is still running. Removal and
    // preview go by index into this list.
    var imageUris by remember { mutableStateOf<List<Uri>>(emptyList()) }
    var isSubmitting by remember { mutableStateOf(false) }

    val orange = Color(0xFFFF7E22)
    val lightOrange = Color(0xFFFFF6E5)
    val textSub = Color(0xFF999999)
    val textMain = Color(0xFF333333)
    val inputTextStyle = TextStyle(
        color = textMain,
        fontSize = 15.sp,
        lineHeight = 22.sp
    )

    var showTagDialog by remember { mutableStateOf(false) }
    var showRatingDialog by remember { mutableStateOf(false) }
    var showPermissionDialog by remember { mutableStateOf(false) }
    val permissionRequester = rememberRuntimePermissionRequester()
    // Created once per composition and released in the DisposableEffect below when the screen
    // leaves composition.
    val voiceRecorder = remember { AsrVoiceRecorder(context) }
    DisposableEffect(voiceRecorder) { onDispose { voiceRecorder.cleanup() } }
    val pickLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // The cap is nine images in total across all picks. When the screen already shows nine,
        // the pick is refused outright with a warning.
        val remain = (9 - imageUris.size).coerceAtLeast(0)
        if (remain == 0) {
            CustomToast.warning(context, "最多上传9张图片")
            return@rememberLauncherForActivityResult
        }
        // Duplicate URIs, within this pick or already shown, are dropped before the cap is applied.
        // With 4 slots left and 6 new images picked, only the first 4 are kept.
        val fresh = uris.distinct().filterNot { it in imageUris }
        // The info toast shows only when the new images did not all fit.
        val selected = fresh.take(remain)
        if (selected.size < fresh.size) {
            CustomToast.info(context, "最多上传9张图片")
        }

        // One uploader serves all images from this pick. Each image then runs its own coroutine,
        // so uploads can finish in any order.
        val uploader = FileUploadManager()
        selected.forEach { uri ->
            imageUris = imageUris + uri
            scope.launch {
                val uploadResult = uploader.uploadFile(
                    context = context,
                    uri = uri,
                    fileType = "file_note"
                )
                when (uploadResult) {
                    is UploadResult.Success -> {
                        // The image may have been removed while it was uploading. Its id is then
                        // discarded, so it neither reaches onPublish nor unbalances the size
                        // check.
                        if (uri in imageUris) {
                            uploadedIdByUri[uri] = uploadResult.data.file_id
                            uploadedImageIds.add(uploadResult.data.file_id)
                        }
                    }
                    is UploadResult.Error -> {
                        // A failed image is taken off the screen, which restores the equality
                        // between shown images and uploaded ids.
                        imageUris = imageUris.filterNot { currentUri -> currentUri == uri }
                        CustomToast.error(context, uploadResult.message)
                    }
                    is UploadResult.Loading -> Unit
                }
            }
        }
    }

    // Applied to the button so it sits above the system navigation bar.
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    Scaffold(
        topBar = {
            CommonNavBar(
                title = "发布评论",
                onBack = onBack
            )
        },
        bottomBar = {
            Box(
                modifier = Modifier.fillMaxWidth()
            ) {
                // Trimmed text is used only for the length rule. onPublish still receives
                // commentText with its surrounding whitespace.
                val content = commentText.trim()
                // With three images shown and two uploaded, the 2 == 3 check keeps the button
                // disabled until the last upload reports back.
                PublishCommentBottomButton(
                    enabled = selectedTags.isNotEmpty() && content.length >= MIN_COMMENT_LENGTH && uploadedImageIds.size == imageUris.size,
                    isPublishing = isSubmitting,
                    text = "发布评论",
                    onClick = {
                        if (!isSubmitting) {
                            // isSubmitting is set and cleared around a synchronous call to
                            // onPublish, which guards against re-entry while that call runs.
                            isSubmitting = true
                            onPublish(commentText, uploadedImageIds.toList(), null, selectedTags.toList(), ratings.toMap(), false)
                            isSubmitting = false
                        }
                    },
                    modifier = Modifier.padding(bottom = bottomInset)
                )
            }
        },
        containerColor = Color(0xFFF7F8FA)
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(
                    colors = listOf(
                        Color(color = 0x4DB38FBA),
                        Color(color = 0xFFFFFFFF)
                    ),
                    startY = 0.0f,
                    endY = Float.POSITIVE_INFINITY
                ))
                .verticalScroll(rememberScrollState())
                .padding(
                    start = 16.dp,
                    end = 16.dp,
                    top = innerPadding.calculateTopPadding() + 16.dp,
                    bottom = 24.dp
                )
        ) {
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = Color.White
                ),
                shape = RoundedCornerShape(16.dp)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        text = displayTitle,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = textMain,
                        maxLines = 2,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                    )
                    Spacer(modifier = Modifier.height(12.dp))

                    // The padding sits inside the clip, so the 12dp inner spacing keeps to the
                    // rounded shape.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.SpaceAround,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("活动时间", fontSize = 12.sp, color = textSub)
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text = displayTime,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Medium,
                                color = textMain
                            )
                        }
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("活动地点", fontSize = 12.sp, color = textSub)
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text = displayLocation,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Medium,
                                color = textMain,
                                maxLines = 1,
                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            Card(
                colors = CardDefaults.cardColors(
                    containerColor = Color.White
                ),
                shape = RoundedCornerShape(16.dp)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        text = "活动评价",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        color = textMain
                    )
                    Spacer(modifier = Modifier.height(16.dp))

                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The ?: 5 fallback only applies if a key is missing. Each callback writes
                        // back into the state map, which recomposes the row with the new value.
                        RatingItem("心情", ratings["心情"] ?: 5, orange) { ratings["心情"] = it }
                        RatingItem("趣味", ratings["趣味"] ?: 5, orange) { ratings["趣味"] = it }
                        RatingItem("性价比", ratings["性价比"] ?: 5, orange) { ratings["性价比"] = it }
                    }

                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            Card(
                colors = CardDefaults.cardColors(
                    containerColor = Color.White
                ),
                shape = RoundedCornerShape(16.dp)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    (if (isLoadingPresetTags) defaultPresetTags else presetTags).forEach { tag ->
                        TagChip(tag, orange, lightOrange, tag in selectedTags) {
                            // Tapping toggles the tag, so a tag appears in selectedTags at most
                            // once.
                            if (tag in selectedTags) {
                                selectedTags.remove(tag)
                            } else {
                                selectedTags.add(tag)
                            }
                        }
                    }
                }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            Card(
                colors = CardDefaults.cardColors(
                    containerColor = Color.White
                ),
                shape = RoundedCornerShape(16.dp)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        text = "说一说",
                        fontSize = 17.sp,
                        color = textMain,
                        fontWeight = FontWeight.Medium
                    )

                    Spacer(modifier = Modifier.height(15.dp))

                    // Disabled while recording so that the transcript cannot race with typing.
                    OutlinedTextField(
                        value = commentText,
                        enabled = !isSubmitting && !isRecording,
                        onValueChange = { if (it.length <= 100) commentText = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(140.dp)
                            .border(2.dp, Color(0xFFF0E7F9),RoundedCornerShape(12.dp)) ,
                        placeholder = {
                            Text("分享你对这个活动的感受吧…", color = textSub, fontSize = 15.sp)
                        },
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = Color.Transparent,
                            unfocusedBorderColor = Color.Transparent,
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent
                        ),
                        textStyle = inputTextStyle,
                        maxLines = 5
                    )

                    Spacer(modifier = Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Every tap opens the explanation dialog first. Confirming it either
                        // starts or stops a recording, depending on the recorder's current state.
                        Button(
                            onClick = {
                            showPermissionDialog = true
                            },
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = lightOrange)
                        ) {
                            Icon(Icons.Default.Mic, contentDescription = null)
                            Spacer(modifier = Modifier.width(6.dp))
                            Text("语音输入", color = orange, fontWeight = FontWeight.Bold)
                        }
                        // Counts the untrimmed text, so leading and trailing spaces count toward
                        // the 100.
                        Text(
                            text = "${commentText.length}/100",
                            fontSize = 12.sp,
                            color = textSub
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // The URIs are converted to strings for display, and the index passed back refers to
            // the same order as imageUris.
            PublishImageSection(
                selectedImageUrls = imageUris.map { it.toString() },
                maxImageCount = 9,
                onPickImages = { pickLauncher.launch("image/*") },
                onRemoveImage = { index ->
                    val removedUri = imageUris.getOrNull(index)
                    imageUris = imageUris.toMutableList().also { list ->
                        if (index in list.indices) list.removeAt(index)
                    }
                    removedUri?.let { uploadedIdByUri.remove(it) }?.let { uploadedImageIds.remove(it) }
                    Unit
                },
                onPreviewImage = { index -> openFeedImagePreview(imagePreviewState, imageUris.map { it.toString() }, index) }
            )

            Spacer(modifier = Modifier.height(8.dp))

            Spacer(modifier = Modifier.height(16.dp))
            PublishCommentTipsCard()

            Spacer(modifier = Modifier.height(20.dp))
        }

        if (showRatingDialog) {
            PublishCommentRatingDialog(
                ratings = ratings,
                purple = orange,
                highlightColor = lightOrange,
                textMain = textMain,
                textSub = textSub,
                onDismiss = { showRatingDialog = false }
            )
        }

        // The modal's confirm handler does both jobs of the voice button: it stops an active
        // recording or starts a new one.
        if (showPermissionDialog) {
            PublishCommentModal(
                show = showPermissionDialog,
                onDismiss = {
                    showPermissionDialog = false
                },
                tile = "说明",
                ParagraphText = "本应用需要麦克风权限来实现语音输入功能",
                desc = "请授予麦克风权限以使用语音输入功能",
                onConfirm = {
                    showPermissionDialog = false
                    scope.launch {
                        // A second confirm while recording ends the recording at once, before the
                        // ten-second timer fires.
                        if (voiceRecorder.isRecording()) {
                            val result = voiceRecorder.stopAndTranscribe()
                            isRecording = false
                            when (result) {
                                is AsrTranscribeResult.Success -> {
                                    // The transcript replaces the whole comment rather than adding
                                    // to it. It is assigned directly, without passing through
                                    // onValueChange.
                                    commentText = result.text
                                    CustomToast.success(context, "语音已转成文字")
                                }

                                is AsrTranscribeResult.Error -> {
                                    CustomToast.error(context, result.message)
                                }
                            }
                        } else {
                            // The recorder starts only after the audio and location requests both
                            // come back granted, one after the other. Refusing either one ends the
                            // flow with a toast.
                            permissionRequester.requestAudioPermission { result ->
                                val granted = result == RuntimePermissionResult.Granted
                                if (!granted) {
                                    CustomToast.info(context, "权限未授予")
                                    return@requestAudioPermission
                                }
                                permissionRequester.requestLocationPermission { locationResult ->
                                    val locationGranted = locationResult == RuntimePermissionResult.Granted
                                    showPermissionDialog = false
                                    if (!locationGranted) {
                                        CustomToast.info(context, "语音输入权限不足")
                                        return@requestLocationPermission
                                    }

                                    // A fresh coroutine is launched because the permission
                                    // callback is not a suspend context.
                                    scope.launch {
                                        val started = voiceRecorder.start()
                                        if (!started) {
                                            CustomToast.error(context, "录音启动失败，请重试")
                                            return@launch
                                        }
                                        isRecording = true
                                        // Each start takes a new session number. For example,
                                        // session 1 starts, is stopped after 4 s, and session 2
                                        // starts at 6 s; when session 1's delay ends, 1 differs
                                        // from 2 and the auto-stop is skipped.
                                        val session = ++recordingSession
                                        CustomToast.info(context, "正在录音...再次点击语音输入结束")
                                        delay(10_000)
                                        // The isRecording check also skips the auto-stop when the
                                        // user already stopped the recording within the ten
                                        // seconds.
                                        if (session == recordingSession && voiceRecorder.isRecording()) {
                                            CustomToast.warning(context, "录音已达最大时长，自动停止")
                                            val result = voiceRecorder.stopAndTranscribe()
                                            isRecording = false
                                            when (result) {
                                                is AsrTranscribeResult.Success -> {
                                                    commentText = result.text
                                                    CustomToast.success(context, "语音已转成文字")
                                                }

                                                is AsrTranscribeResult.Error -> {
                                                    CustomToast.error(context, result.message)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            )
        }
    }
    // Emitted after the Scaffold, so the image preview is drawn above the form and the bottom bar.
    FeedImagePreviewOverlay(state = imagePreviewState)
}
/**
 * Supplies only the display fields. With a blank id no tag request is made, and the back and
 * publish callbacks keep their empty defaults.
 */
@Composable
fun PublishCommentScreenPreview() {
    PublishCommentScreen(
        itemTitle = "紫荆社区开展\"清明祭英烈\"主题活动",
        itemDate = "2026.03.10周三",
        itemLocation = "江西省林业科学院"
    )
}
