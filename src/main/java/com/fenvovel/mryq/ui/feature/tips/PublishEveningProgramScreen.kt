/*
 * Runs the gala program upload form in one composable. Form fields live in remembered
 * MutableStates, while video selection, upload progress and the video's own cover come from
 * ReleaseProgramViewModel flows. On entry, two effects load the sorted category list and try to
 * fill the region from a one-time location. Pickers feed the viewmodel (video) or
 * uploadCustomCover (cover), and the bottom sheets write the chosen type and region back into the
 * shared states. Submit checks upload and title state in order, then hands the state holders to
 * submitWork in a coroutine.
 */
package com.fenvovel.mryq.ui.feature.tips

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.api.content.ContentApiService
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.api.content.SpringFestivalCategory
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.RegionPickerBottomSheet
import com.fenvovel.mryq.ui.components.rememberRegionNodesFromAssets
import com.fenvovel.mryq.ui.feature.publish.ReleaseProgramViewModel
import com.fenvovel.mryq.ui.feature.publish.VideoUploadState
import com.fenvovel.mryq.utils.CustomToast
import com.talsatec.silverhair.manager.AppLocationFetcher
import kotlinx.coroutines.launch

/**
 * The accent color is used by the buttons and passed to the section composables as orange.
 */
private val Orange = Color(0xFFFD6D03)

/** 第二步标题输入框的占位文字 */
internal val programNamePlaceholder: @Composable () -> Unit = {
    Text("请输入作品标题（15字以内）", color = Color(0xFF999999), fontSize = 15.sp)
}

/** 简介输入框的占位文字 */
internal val descriptionPlaceholder: @Composable () -> Unit = {
    Text("请简要介绍您的解说作品", color = Color(0xFF999999), fontSize = 14.sp)
}

/**
 * 社区春晚上传作品页：第一步选择视频（上传时按春晚规格校验）与封面，第二步填写标题，
 * 第三步补充作品类型、地区、简介，然后提交到 createSpringFestivalProgram。
 * onOpenPreview 为 null 时不显示预览按钮。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PublishEveningProgramScreen(
    onBack: () -> Unit = {},
    onSubmitSuccess: () -> Unit = {},
    initialVideoUri: Uri? = null,
    onOpenPreview: ((ProgramItem) -> Unit)? = null,
    viewModel: ReleaseProgramViewModel = viewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The API service is created once per composition and reused by both the category load and
    // submitWork.
    val contentApi = remember { NetworkManager.create(ContentApiService::class.java) }

    // Upload state, the local video Uri, the cover produced by the video upload and that cover's
    // upload flag are collected from the viewmodel to drive step one.
    val uploadState by viewModel.uploadState.collectAsState()
    val videoUri by viewModel.videoUri.collectAsState()
    val videoCoverUrl by viewModel.videoCoverUrl.collectAsState()
    val isUploadingVideoCover by viewModel.isUploadingCover.collectAsState()

    val programName = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    // The form has no cast field; an empty list is sent as null.
    val castList = remember { mutableStateOf("") }
    // Holds the label shown on the type row, starting at 请选择. It is handed to the type sheet
    // content together with selectedCategoryCode and selectedCategory.
    val programType = remember { mutableStateOf("请选择") }
    // The code is what submitWork sends; selectedCategory is only read here for the preview's
    // category name.
    val selectedCategoryCode = remember { mutableStateOf("") }
    val selectedCategory = remember { mutableStateOf<SpringFestivalCategory?>(null) }
    val categories = remember { mutableStateOf<List<SpringFestivalCategory>>(emptyList()) }
    val isLoadingCategories = remember { mutableStateOf(false) }
    val showTypeSheet = remember { mutableStateOf(false) }
    val showRegionSheet = remember { mutableStateOf(false) }
    val isLocating = remember { mutableStateOf(false) }
    val selectedProvince = remember { mutableStateOf("") }
    val selectedCity = remember { mutableStateOf("") }
    // Guards against double submits: onSubmit returns early while it is true, and the holder
    // itself is passed to submitWork.
    val isPublishing = remember { mutableStateOf(false) }
    val customCoverUrl = remember { mutableStateOf("") }
    // isCustomCover chooses between the user's uploaded cover and the video's cover;
    // customCoverBitmap supplies the local image shown for the custom one.
    val isCustomCover = remember { mutableStateOf(false) }
    val customCoverBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val isUploadingCustomCover = remember { mutableStateOf(false) }
    val regionNodes = rememberRegionNodesFromAssets()

    // Blank parts are dropped and equal parts merged. For example, 广东 and 深圳 give 广东 深圳, 北京 and 北京
    // give 北京, and two blanks give an empty string.
    val regionText = listOf(selectedProvince.value, selectedCity.value)
        .filter { it.isNotBlank() }
        .distinct()
        .joinToString(" ")
    // A cover the user picked wins over the first frame uploaded with the video.
    val finalCoverUrl = if (isCustomCover.value) customCoverUrl.value else videoCoverUrl.orEmpty()
    // Every upload state that carries a thumbnail exposes it; any other state yields null, so step
    // one has no local frame to show.
    val thumbnail = when (val s = uploadState) {
        is VideoUploadState.Selected -> s.thumbnail
        is VideoUploadState.GettingToken -> s.thumbnail
        is VideoUploadState.Uploading -> s.thumbnail
        is VideoUploadState.Success -> s.thumbnail
        is VideoUploadState.Error -> s.thumbnail
        else -> null
    }

    // A cancelled pick returns null and is ignored. An accepted video is passed on with
    // enforceGalaSpec set to true.
    val videoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.onVideoSelected(uri, context, enforceGalaSpec = true)
    }
    val coverLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The cover upload runs in the screen's scope and reports through the passed holders:
            // the uploading flag, url, custom flag and bitmap.
            scope.launch {
                uploadCustomCover(context, isUploadingCustomCover, uri, customCoverUrl, isCustomCover, customCoverBitmap)
            }
        }
    }

    // 相机页带来的视频
    LaunchedEffect(initialVideoUri) {
        // Keyed on initialVideoUri, so a different Uri from the camera page starts a new
        // selection; null does nothing.
        if (initialVideoUri != null) viewModel.onVideoSelected(initialVideoUri, context, enforceGalaSpec = true)
    }

    // 作品类型列表，按 sort_order 排序
    LaunchedEffect(Unit) {
        // The flag is set before the call and cleared after either result; the type row and the
        // type sheet both receive it.
        isLoadingCategories.value = true
        // On success, a null data or list becomes an empty list. On error, the previous list stays
        // and a toast is shown.
        when (val result = safeApiCall { fetchSpringFestivalCategories(contentApi) }) {
            is NetworkResult.Success -> categories.value =
                result.data?.list.orEmpty().sortedWith(SpringFestivalCategorySortOrderComparator())
            is NetworkResult.Error -> CustomToast.failure(context, "作品类型加载失败")
        }
        isLoadingCategories.value = false
    }

    // 自动获取定位填入地区；无定位权限或定位失败时留空，由用户手动选择
    LaunchedEffect(Unit) {
        isLocating.value = true
        // The effect waits here for a single location result.
        val location = AppLocationFetcher.locateOnce(context, "publish_evening_program")
        // The region is filled only if both fields are still blank, so a region the user picked
        // while locating is not overwritten.
        if (location != null && selectedProvince.value.isBlank() && selectedCity.value.isBlank()) {
            // A missing province or city becomes an empty string, which regionText then drops.
            selectedProvince.value = location.province.orEmpty()
            selectedCity.value = location.city.orEmpty()
        }
        isLocating.value = false
    }

    // Checks run in order, and the first match shows its toast: already publishing returns
    // silently, then video still uploading, no uploaded video url, blank title, and custom cover
    // still uploading. For example, no video together with a blank title shows only 请先上传作品视频.
    fun onSubmit() {
        if (isPublishing.value) return
        val videoUrl = viewModel.resolvedVideoUrl()
        when {
            viewModel.isVideoUploading() -> CustomToast.show(context, "视频上传中，请稍候")
            videoUrl.isNullOrBlank() -> CustomToast.show(context, "请先上传作品视频")
            programName.value.isBlank() -> CustomToast.show(context, "请填写作品标题")
            isUploadingCustomCover.value -> CustomToast.show(context, "封面上传中，请稍候")
            else -> {
                // Set before launching, so any further tap hits the early return while the holder
                // stays true.
                isPublishing.value = true
                scope.launch {
                    // Text fields go as state holders, while the category code, video url and
                    // cover url are values fixed at tap time.
                    submitWork(
                        contentApi = contentApi,
                        programName = programName,
                        selectedProvince = selectedProvince,
                        selectedCity = selectedCity,
                        description = description,
                        castList = castList,
                        categoryCode = selectedCategoryCode.value,
                        isPublishing = isPublishing,
                        finalVideoUrl = videoUrl,
                        finalCoverUrl = finalCoverUrl,
                        context = context,
                        onSuccess = onSubmitSuccess
                    )
                }
            }
        }
    }

    Scaffold(
        topBar = { PublishEveningProgramScreenNavBarContent(onBack)() },
        bottomBar = {
            Surface(color = Color.White, shadowElevation = 8.dp) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    if (onOpenPreview != null) {
                        // The preview is built from the current form values. When no uploaded url
                        // exists yet, the local video Uri string is used instead.
                        OutlinedButton(
                            onClick = {
                                onOpenPreview(
                                    ProgramItem(
                                        title = programName.value,
                                        cover_image = finalCoverUrl,
                                        description = description.value,
                                        category = selectedCategory.value?.name.orEmpty(),
                                        video_url = viewModel.resolvedVideoUrl() ?: videoUri?.toString()
                                    )
                                )
                            },
                            modifier = Modifier.weight(1f).height(44.dp),
                            shape = RoundedCornerShape(22.dp),
                            border = BorderStroke(1.dp, Orange)
                        ) {
                            Text("预览", color = Orange, fontSize = 16.sp)
                        }
                    }
                    // The button has no enabled flag; onSubmit does the gating and shows the
                    // reason.
                    Button(
                        onClick = { onSubmit() },
                        modifier = Modifier.weight(2f).height(44.dp),
                        shape = RoundedCornerShape(22.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Orange)
                    ) {
                        with(PublishEveningProgramScreenPublishLabel(isPublishing)) { invoke() }
                    }
                }
            }
        },
        containerColor = Color(0xFFF6F6F6)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Surface(shape = RoundedCornerShape(12.dp), color = Color.White) {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    // Step one shows the custom bitmap when a custom cover is active, and the
                    // video thumbnail otherwise. Its busy state combines both cover upload flags.
                    UploadWorkStep1Section(
                        uploadState = uploadState,
                        videoUri = videoUri,
                        orange = Orange,
                        onSelectVideo = { videoLauncher.launch("video/*") },
                        onResetVideo = { viewModel.resetUpload() },
                        coverBitmap = if (isCustomCover.value) customCoverBitmap.value else thumbnail,
                        coverUrl = finalCoverUrl,
                        isUploadingCover = isUploadingCustomCover.value || isUploadingVideoCover,
                        onChangeCover = { coverLauncher.launch("image/*") }
                    )
                }
            }
            Surface(shape = RoundedCornerShape(12.dp), color = Color.White) {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    // programName is handed to the title column; submit later requires it to be
                    // non-blank.
                    with(PublishEveningProgramScreenProgramNameColumn(programName)) { invoke() }
                }
            }
            Surface(shape = RoundedCornerShape(12.dp), color = Color.White) {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    // The type row, region row and description all receive shared holders.
                    // regionText is a derived value, so region changes go through the region
                    // sheet.
                    UploadWorkCardContent(
                        showTypeSheet = showTypeSheet,
                        isLoadingCategories = isLoadingCategories,
                        orange = Orange,
                        programType = programType,
                        showRegionSheet = showRegionSheet,
                        regionText = regionText,
                        isLocating = isLocating,
                        description = description
                    )
                }
            }
        }
    }

    // Dismissing only hides the sheet; the current selection stays.
    if (showTypeSheet.value) {
        ModalBottomSheet(
            onDismissRequest = { showTypeSheet.value = false },
            containerColor = Color.White
        ) {
            PublishEveningProgramSheetContent(
                programType = programType,
                selectedCategoryCode = selectedCategoryCode,
                showTypeSheet = showTypeSheet,
                isLoadingCategories = isLoadingCategories,
                orange = Orange,
                categories = categories,
                selectedCategory = selectedCategory
            )
        }
    }

    if (showRegionSheet.value) {
        // Districts are hidden and the third value from confirm is ignored. Confirming replaces
        // any province and city filled from location.
        RegionPickerBottomSheet(
            options = regionNodes.value,
            initialText = regionText,
            showDistrict = false,
            onDismiss = { showRegionSheet.value = false },
            onConfirm = { province, city, _ ->
                selectedProvince.value = province
                selectedCity.value = city
                showRegionSheet.value = false
            }
        )
    }
}
