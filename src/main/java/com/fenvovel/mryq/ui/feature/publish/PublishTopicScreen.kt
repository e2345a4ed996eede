/*
 * Builds the screen for writing and publishing a topic post with a title, a body, one tag, and
 * either images or a single video. Local Compose state holds the text, the tag choice, the picked
 * image URIs and the media mode. A ReleaseProgramViewModel owns the video upload and exposes its
 * state, URL, cover, duration and cover-generation flag as flows that are collected here. Tags
 * load once from the interest tag API, and the first tag is preselected. The bottom sheet switches
 * the media mode and opens the matching system picker, while the submit lambda validates the form
 * and then calls ContentRemoteRepository with a video, text-only or image-file payload.
 */
package com.fenvovel.mryq.ui.feature.publish

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.data.repository.ContentRemoteRepository
import com.fenvovel.mryq.model.TagItem
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.launch
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import com.fenvovel.mryq.api.interest.InterestApiService
import com.fenvovel.mryq.network.NetworkManager

/**
 * Callers can open the screen with media already chosen through the prefill arguments, and a
 * non-null prefillVideoUri takes precedence over prefillImageUris. onBack is used both by the
 * cancel button and after a successful publish.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun PublishTopicScreen(
    onBack: () -> Unit = {},
    onPublished: (id: String) -> Unit = {},
    prefillImageUris: List<Uri> = emptyList(),
    prefillVideoUri: Uri? = null
) {
    // The context is used for the toasts and is passed to the view model when a video is selected.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one repository instance across recompositions instead of creating a new one
    // each time the function runs.
    val repo = remember { ContentRemoteRepository() }
    var title by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    // Several values are kept both as a MutableState object and as a delegated var. The objects
    // are handed to helper composables (the sheet, the image grid and the tag chips) so they can
    // work on the same state, while the vars give this function plain reads and writes.
    val selectedTagNameState = remember { mutableStateOf("") }
    var selectedTagName by selectedTagNameState
    val selectedTagIdState = remember { mutableStateOf("") }
    var selectedTagId by selectedTagIdState
    val selectedImageUrisState = remember { mutableStateOf<List<Uri>>(emptyList()) }
    var selectedImageUris by selectedImageUrisState
    // The submitting flag blocks a second publish while one is in flight, and it swaps the publish
    // label for a spinner.
    var submitting by remember { mutableStateOf(false) }
    val loadingTagsState = remember { mutableStateOf(false) }
    var loadingTags by loadingTagsState
    val tagsState = remember { mutableStateOf<List<TagItem>>(emptyList()) }
    var tags by tagsState
    // The mode starts as Image, and it decides both which media block is shown and which publish
    // call submit makes.
    val selectedMediaTypeState = remember { mutableStateOf(TopicMediaType.Image) }
    var selectedMediaType by selectedMediaTypeState

    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so the upload
    // and its flows are not recreated when this function recomposes.
    val uploadViewModel: ReleaseProgramViewModel = viewModel()
    // collectAsState turns each flow into Compose state, so upload progress and results recompose
    // the media block and are current when submit checks them.
    val uploadState by uploadViewModel.uploadState.collectAsState()
    val videoUrl by uploadViewModel.videoUrl.collectAsState()
    val videoUri by uploadViewModel.videoUri.collectAsState()
    val videoCoverUrl by uploadViewModel.videoCoverUrl.collectAsState()
    val videoDuration by uploadViewModel.videoDuration.collectAsState()
    val isUploadingCover by uploadViewModel.isUploadingCover.collectAsState()

    // GetContent returns null when the user backs out of the picker, so only a real selection
    // reaches onVideoSelected, which hands the file to the view model.
    val videoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            uploadViewModel.onVideoSelected(it, context)
        }
    }

    val showBottomSheetState = remember { mutableStateOf(false) }
    var showBottomSheet by showBottomSheetState
    // skipPartiallyExpanded = true makes the sheet open straight to its full height, with no
    // half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Keyed on Unit, this runs once when the screen enters composition and is cancelled if the
    // screen leaves.
    LaunchedEffect(Unit) {
        loadingTags = true
        try {
            // safeApiCall wraps the request so a failure comes back as NetworkResult.Error, and
            // both outcomes are handled below.
            when (val result = safeApiCall { tagsRequest() }) {
                is NetworkResult.Success -> {
                    // A null data payload is treated as an empty tag list.
                    tags = result.data ?: emptyList()
                    // A tag that is already chosen is kept; otherwise the first tag is
                    // preselected. With an empty list nothing is selected, and submit later warns
                    // that a tag is missing.
                    if (selectedTagId.isEmpty()) {
                        tags.firstOrNull()?.let {
                            selectedTagId = it.id
                            selectedTagName = it.name
                        }
                    }
                }
                is NetworkResult.Error -> {
                    tags = emptyList()
                }
            }
        } finally {
            // This sits in finally so the loading flag clears even when the call throws or the
            // effect is cancelled.
            loadingTags = false
        }
    }

    // GetMultipleContents returns an empty list when the user cancels, and the emptiness check
    // below ignores that case.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (selectedMediaType == TopicMediaType.Image && uris.isNotEmpty()) {
            // New picks are appended and duplicates dropped in first-seen order, so [a, b] plus
            // picks [b, c] gives [a, b, c]. Results are only taken while the mode is still Image.
            selectedImageUris = (selectedImageUris + uris).distinct()
        }
    }

    // The sheet is composed only while this flag is true; dismissing it or choosing an option sets
    // the flag false. The transparent scrim leaves the form visible behind the sheet.
    if (showBottomSheet) {
        ModalBottomSheet(onDismissRequest = {
            showBottomSheet = false
        }, sheetState = sheetState, containerColor = Color.White, scrimColor = Color.Transparent) {
            // The sheet receives the state objects rather than their values, so its options can
            // switch the mode, clear the images and close the sheet directly.
            PublishTopicSheetContent(
                uploadViewModel = uploadViewModel,
                imagePicker = imagePicker,
                videoLauncher = videoLauncher,
                selectedMediaType = selectedMediaTypeState,
                showBottomSheet = showBottomSheetState,
                images = selectedImageUrisState
            )
        }

    }

    // This reruns whenever either prefill argument changes. A video prefill switches to video
    // mode, drops any images and resets the upload before selecting the new file, so an earlier
    // upload does not linger. Image prefills are merged into the current list with duplicates
    // removed.
    LaunchedEffect(prefillImageUris, prefillVideoUri) {
        if (prefillVideoUri != null) {
            selectedMediaType = TopicMediaType.Video
            selectedImageUris = emptyList()
            uploadViewModel.resetUpload()
            uploadViewModel.onVideoSelected(prefillVideoUri, context)
        } else if (prefillImageUris.isNotEmpty()) {
            selectedMediaType = TopicMediaType.Image
            selectedImageUris = (selectedImageUris + prefillImageUris).distinct()
        }
    }

    // The checks run in order and only the first failing one shows a warning. For example, a blank
    // title with no tag warns only about the missing content. A tap while a publish is running
    // matches the first branch and does nothing.
    val submit = {
        when {
            submitting -> Unit
            title.isBlank() || content.isBlank() -> {
                CustomToast.warning(context, "请填写完整内容")
            }
            selectedTagId.isBlank() -> {
                CustomToast.warning(context, "请选择话题标签")
            }
            // In video mode, the upload must have produced a URL and cover generation must have
            // finished before publishing is allowed.
            selectedMediaType == TopicMediaType.Video && videoUrl.isNullOrBlank() -> {
                CustomToast.warning(context, "请先上传视频")
            }
            selectedMediaType == TopicMediaType.Video && isUploadingCover -> {
                CustomToast.warning(context, "封面生成中，请稍后")
            }
            else -> {
                // The flag is set before the coroutine launches, so a second tap that arrives
                // before the request starts is caught by the first branch.
                submitting = true
                    scope.launch {
                        try {
                            // The request is chosen from the mode and the images. Video mode sends
                            // the uploaded URL, cover and duration. Image mode with no images
                            // sends a text post through the same call with empty video fields.
                            // Otherwise the image URIs go through the file upload call.
                            val response = when {
                                selectedMediaType == TopicMediaType.Video -> {
                                    // videoUrl is non-blank here because of the earlier check. A
                                    // missing cover is sent as an empty string and a missing
                                    // duration as 0.
                                    repo.publishContentWithVideo(
                                        contentType = "video",
                                        tagId = selectedTagId,
                                        title = title,
                                        content = content,
                                        videoUrl = videoUrl ?: "",
                                        videoCover = videoCoverUrl ?: "",
                                        duration = videoDuration ?: 0
                                    )
                                }
                                selectedImageUris.isEmpty() -> {
                                    repo.publishContentWithVideo(
                                        contentType = "text",
                                        tagId = selectedTagId,
                                        title = title,
                                        content = content,
                                        videoUrl = "",
                                        videoCover = "",
                                        duration = 0
                                    )
                                }
                                else -> {
                                    repo.publishContentWithFiles(
                                        tagId = selectedTagId,
                                        title = title,
                                        content = content,
                                        imageUris = selectedImageUris,
                                        videoUri = null
                                    )
                                }
                            }
                            // Only code 200 counts as success. Any other code shows the server's
                            // msg, or a fallback server-error text when msg is null, and leaves
                            // the form as it is.
                            if (response.code == 200) {
                                CustomToast.success(context, "发布成功")
                                onBack()
                            } else {
                                CustomToast.error(context, "发布失败：${response.msg ?: "服务器错误"}")
                            }
                        } catch (e: Exception) {
                            // Any exception from the request becomes an error toast, and the user
                            // stays on the form to try again.
                            CustomToast.error(context, "网络错误，请重试")
                        } finally {
                            // The flag is cleared in finally, so the button works again after
                            // success, a rejected publish or an exception.
                            submitting = false
                        }
                    }
                }
            }
        }

    // The middle column takes all remaining height through weight, which keeps the button row
    // pinned at the bottom while systemBarsPadding keeps the content clear of the system bars.
    Column(Modifier
        .fillMaxSize()
        .background(Color.White)
        .systemBarsPadding()) {
        CommonNavBar(title = "发布话题", onBack = onBack)
        // The form scrolls on its own, while the navigation bar and the button row stay fixed.
        Column(Modifier
            .fillMaxWidth()
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp)) {
            TextField(value = title, onValueChange = { title = it }, modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(
                color = Color(0xFF333333), fontSize = 16.sp), placeholder = { Text("请输入标题") }, colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent, focusedIndicatorColor = Color(0xFFEEEEEE), unfocusedIndicatorColor = Color(0xFFEEEEEE)))
            Spacer(Modifier.height(16.dp))
            // The body field has a fixed height and no indicator line, unlike the title field,
            // which keeps a light underline.
            TextField(value = content, onValueChange = { content = it }, modifier = Modifier
                .fillMaxWidth()
                .height(120.dp), textStyle = TextStyle(color = Color(0xFF333333), fontSize = 16.sp), placeholder = { Text("请输入内容") }, colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
            Spacer(Modifier.height(16.dp))

            // These colours and the shape are shared by the empty placeholders and the image
            // tiles.
            val mediaBg = Color(0xFFF5F5F5)
            val mediaHint = Color(0xFFCCCCCC)
            val mediaShape = RoundedCornerShape(12.dp)

            // In image mode, an empty list shows a tappable placeholder that opens the sheet; once
            // images exist, they are shown in a grid instead.
            if (selectedMediaType == TopicMediaType.Image) {
                if (selectedImageUris.isEmpty()) {
                    Box(Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .background(mediaBg, mediaShape)
                        .clickable {
                            showBottomSheet = true
                        }, contentAlignment = Alignment.Center) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "+",
                                color = mediaHint,
                                fontSize = 42.sp,
                                fontWeight = FontWeight.Light
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(
                                text = "图片/视频",
                                color = mediaHint,
                                fontSize = 12.sp
                            )
                        }
                    }
                } else {
                    androidx.compose.foundation.layout.BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                        // With a maxWidth of 335.dp, each tile is (335 - 16) / 3 ≈ 106.3.dp, so
                        // three tiles and two 8.dp gaps fill the row exactly.
                        val gap = 8.dp
                        // Three tiles per row, separated by two gaps
                        val tileSize = (maxWidth - gap * 2) / 3
                        androidx.compose.foundation.layout.FlowRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(gap),
                            verticalArrangement = Arrangement.spacedBy(gap),
                            maxItemsInEachRow = 3
                        ) {
                            // The tiles get the same list state object that the picker callback
                            // and the sheet write to, so any change to the list recomposes them.
                            PublishImageItems(tileSize, mediaShape, mediaBg, imagePicker, selectedImageUrisState, mediaHint)
                        }
                    }
                }
            } else {
                // In video mode, the block follows the view model's upload state. Binding it to a
                // val lets each branch smart-cast to read its own thumbnail, progress or message.
                when (val state = uploadState) {
                    is VideoUploadState.Idle -> {
                        Box(Modifier
                            .fillMaxWidth()
                            .height(200.dp)
                            .background(mediaBg, mediaShape)
                            .clickable {
                                showBottomSheet = true
                            }, contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("+", color = mediaHint, fontSize = 42.sp, fontWeight = FontWeight.Light)
                                Spacer(Modifier.height(8.dp))
                                Text("图片/视频", color = mediaHint, fontSize = 12.sp)
                            }
                        }
                    }
                    is VideoUploadState.Selected -> {
                        // Before the upload starts, the preview shows the file name and size, and
                        // tapping reopens the sheet to choose again.
                        VideoPreviewWithCover(
                            videoUri = videoUri,
                            thumbnail = state.thumbnail,
                            fileName = state.fileName,
                            fileSize = state.size,
                            onClick = { showBottomSheet = true }
                        )
                    }
                    is VideoUploadState.GettingToken -> {
                        // While the token is fetched, and while the file uploads in the next
                        // branch, onClick is null, so the preview cannot reopen the sheet
                        // mid-upload.
                        VideoPreviewWithCover(
                            videoUri = videoUri,
                            thumbnail = state.thumbnail,
                            fileName = null,
                            fileSize = null,
                            onClick = null,
                            isProcessing = true,
                            statusText = "正在获取上传凭证..."
                        )
                    }
                    is VideoUploadState.Uploading -> {
                        // Only this state carries a progress value, which is passed on to the
                        // preview.
                        VideoPreviewWithCover(
                            videoUri = videoUri,
                            thumbnail = state.thumbnail,
                            fileName = null,
                            fileSize = null,
                            onClick = null,
                            isProcessing = true,
                            progress = state.progress,
                            statusText = "上传中..."
                        )
                    }
                    is VideoUploadState.Success -> {
                        // After a success, and also after an error in the next branch, tapping
                        // reopens the sheet so the user can pick another file.
                        VideoPreviewWithCover(
                            videoUri = videoUri,
                            thumbnail = state.thumbnail,
                            fileName = null,
                            fileSize = null,
                            onClick = { showBottomSheet = true },
                            isSuccess = true
                        )
                    }
                    is VideoUploadState.Error -> {
                        VideoPreviewWithCover(
                            videoUri = videoUri,
                            thumbnail = state.thumbnail,
                            fileName = null,
                            fileSize = null,
                            onClick = { showBottomSheet = true },
                            isError = true,
                            errorMessage = state.message
                        )
                    }
                    else -> {}
                }
            }
            Spacer(Modifier.height(24.dp))
            Divider(thickness = 0.5.dp, color = Color(0xFFEEEEEE))
            Spacer(Modifier.height(24.dp))
            Text("话题类型", color = Color(0xFF333333), fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Spacer(modifier = Modifier.height(12.dp))
            // Tag chips wrap onto new lines with 12.dp spacing in both directions.
            FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The state objects are passed rather than their values, so the chips see the
                // loading flag and the list that the tag request fills, and they share the
                // selection that submit checks.
                PublishTopicTagChips(loadingTagsState, tagsState, selectedTagIdState, selectedTagNameState)
            }
        }

        // Cancel and publish form one pill: the left half rounds only its start corners and the
        // right half only its end corners.
        Row(Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 16.dp)
            .navigationBarsPadding(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            val half = RoundedCornerShape(topStart = 22.dp, bottomStart = 22.dp)
            Box(Modifier
                .weight(1f)
                .height(44.dp)
                .background(Color.White, half)
                .border(1.dp, Color(0xFFFFB300), half)
                .clickable { onBack() }, contentAlignment = Alignment.Center) { Text("取消", color = Color(0xFFFFB300), fontSize = 16.sp) }
            Box(Modifier
                .weight(1f)
                .height(44.dp)
                .background(brush = Brush.horizontalGradient(colors = listOf(Color(0xFFFFB300), Color(0xFFFF7E00))), shape = RoundedCornerShape(
                    topEnd = 22.dp,
                    bottomEnd = 22.dp
                ))
                .clickable {
                    // Taps during a running publish reach submit but are ignored by its first
                    // branch.
                    submit()
                }, contentAlignment = Alignment.Center) {
                // For the whole length of the request, the label is replaced by a small white
                // spinner.
                if (submitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("发布", color = Color.White, fontSize = 16.sp)
                }
            }
        }
    }
}

// Topic tags come from the interest tag list.
private suspend fun tagsRequest() = NetworkManager.create(InterestApiService::class.java).getInterestTags()

/**
 * TagChipsContent is built from the four state objects, and its Content runs with that object as
 * receiver inside this FlowRowScope.
 */
@Composable
private fun FlowRowScope.PublishTopicTagChips(
    isLoadingTags: MutableState<Boolean>,
    tags: MutableState<List<TagItem>>,
    selectedTagId: MutableState<String>,
    selectedTagName: MutableState<String>
) {
    with(TagChipsContent(isLoadingTags, tags, selectedTagId, selectedTagName)) { Content() }
}

/**
 * Media type choice: images keep the picked list and reset any video upload, video clears the
 * images. The sheet closes before the picker opens.
 */
@Composable
private fun PublishTopicSheetContent(
    uploadViewModel: ReleaseProgramViewModel,
    imagePicker: ManagedActivityResultLauncher<String, List<Uri>>,
    videoLauncher: ManagedActivityResultLauncher<String, Uri?>,
    selectedMediaType: MutableState<TopicMediaType>,
    showBottomSheet: MutableState<Boolean>,
    images: MutableState<List<Uri>>
) {
    // Each option sets the mode before launching its picker. This order matters for images,
    // because the picker result is only accepted while the mode is Image.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Text(
            text = "选择上传类型",
            modifier = Modifier.padding(bottom = 12.dp),
            color = Color(0xFF333333),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable {
                    selectedMediaType.value = TopicMediaType.Image
                    // Resetting the upload means a video chosen earlier does not carry its upload
                    // state into image mode.
                    uploadViewModel.resetUpload()
                    showBottomSheet.value = false
                    // The MIME filter restricts the system picker to images, while the video
                    // option below uses a video filter.
                    imagePicker.launch("image/*")
                },
            color = Color(0xFFF7F8FA)
        ) {
            Text("图片", modifier = Modifier.padding(16.dp), color = Color(0xFF333333), fontSize = 15.sp)
        }
        Spacer(modifier = Modifier.height(10.dp))
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable {
                    selectedMediaType.value = TopicMediaType.Video
                    // Clearing the list here means that switching back to image mode later starts
                    // from an empty grid.
                    images.value = emptyList()
                    showBottomSheet.value = false
                    videoLauncher.launch("video/*")
                },
            color = Color(0xFFF7F8FA)
        ) {
            Text("视频", modifier = Modifier.padding(16.dp), color = Color(0xFF333333), fontSize = 15.sp)
        }
        Spacer(modifier = Modifier.height(24.dp))
    }
}
