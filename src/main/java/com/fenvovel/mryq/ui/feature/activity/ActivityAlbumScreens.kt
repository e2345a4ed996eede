/*
 * Two album screens share ActivityAlbumViewModel: a manage screen where the organizer picks images
 * from the system picker and uploads them, and a browse screen that can save every photo to the
 * device. Each screen first fills the view model from images it already has, either a JSON string
 * or a payload taken from ActivityAlbumNavigationStore. If there are none, it loads the photos by
 * activity id. Both then render the view model's photos, isLoading and error through the private
 * AlbumPhotoGrid, and draw a full-screen image preview overlay after their Scaffold.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.FeedImagePreviewOverlay
import com.fenvovel.mryq.ui.components.LoadingScreen
import com.fenvovel.mryq.ui.components.WenbanEmptyState
import com.fenvovel.mryq.ui.components.FeedImagePreviewState
import com.fenvovel.mryq.ui.components.rememberFeedImagePreviewState
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.launch

/**
 * 活动相册管理（发起人）：查看照片、从系统相册选多张上传。
 * [themeImagesJson] 为详情页带来的图片（JSON 数组）；没有时从活动详情拉取。
 */
@Composable
fun ActivityAlbumManageScreen(
    activityId: String,
    themeImagesJson: String?,
    onBack: () -> Unit,
    viewModel: ActivityAlbumViewModel = viewModel(),
) {
    val context = LocalContext.current
    val previewState = rememberFeedImagePreviewState()
    // Keyed on both the id and the JSON, so a change to either one reseeds the photos. When the
    // parsed list is empty, the photos are fetched by id instead.
    LaunchedEffect(activityId, themeImagesJson) {
        val initial = ActivityAlbumViewModel.parseImagesJson(themeImagesJson)
        if (initial.isNotEmpty()) viewModel.setInitialPhotos(initial) else viewModel.loadPhotos(activityId)
    }
    // PickMultipleVisualMedia(9) limits one pick to nine images. A cancelled pick delivers an
    // empty list, which is skipped here so no upload starts.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(9)) { uris ->
        if (uris.isNotEmpty()) {
            // The callback reports (ok, msg), and the message is shown as a success or failure
            // toast using the context captured from the composition.
            viewModel.uploadPhotos(activityId, uris, context) { ok, msg ->
                if (ok) CustomToast.success(context, msg) else CustomToast.failure(context, msg)
            }
        }
    }
    // The bottom button is disabled while isUploading is true, so the picker cannot be launched
    // again until the current upload finishes, and its label switches to the in-progress text.
    Scaffold(
        containerColor = Color.White,
        topBar = { CommonNavBar(title = "活动相册", onBack = onBack) },
        bottomBar = {
            Button(
                onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                enabled = !viewModel.isUploading,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFD6D03)),
                modifier = Modifier.fillMaxWidth().padding(16.dp),
            ) {
                Text(text = if (viewModel.isUploading) "上传中..." else "上传照片")
            }
        },
    ) { padding ->
        AlbumPhotoGrid(
            photos = viewModel.photos,
            isLoading = viewModel.isLoading,
            error = viewModel.error,
            modifier = Modifier.padding(padding),
            previewState = previewState,
        )
    }
    // Composed after the Scaffold, so the preview draws above the top bar, the bottom bar and the
    // grid.
    FeedImagePreviewOverlay(previewState)
}

/**
 * 活动相册浏览：标题、时间、地点由上一页放进 [ActivityAlbumNavigationStore]；没有时从活动详情拉取照片。
 */
@Composable
fun ActivityAlbumViewScreen(
    activityId: String,
    onBack: () -> Unit,
    viewModel: ActivityAlbumViewModel = viewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val previewState = rememberFeedImagePreviewState()
    // Local UI state, not view-model state; it guards the save-all button and drives its label.
    val isSavingAll = remember { mutableStateOf(false) }
    // Remembered per activityId, so consume runs once for an id and later recompositions reuse the
    // same payload, which may be null.
    val payload = remember(activityId) { ActivityAlbumNavigationStore.consume(activityId) }
    // The value returned here is the effect's disposal result; its dispose runs when activityId
    // changes or the screen leaves composition.
    DisposableEffect(activityId) { ActivityAlbumNavigationDisposable(activityId) }
    LaunchedEffect(activityId) {
        // The effect is keyed only on activityId because payload is fixed for that id. A null
        // payload or one with no images falls back to loadPhotos.
        if (payload != null && payload.images.isNotEmpty()) viewModel.setInitialPhotos(payload.images) else viewModel.loadPhotos(activityId)
    }
    Scaffold(
        containerColor = Color.White,
        topBar = {
            CommonNavBar(title = "活动相册", onBack = onBack, rightContent = {
                TextButton(
                    onClick = {
                        if (!isSavingAll.value && viewModel.photos.isNotEmpty()) {
                            // The flag is set before the coroutine starts, so a second tap that
                            // lands before the launch sees true and is ignored.
                            isSavingAll.value = true
                            // rememberCoroutineScope cancels this save when the screen leaves
                            // composition. The flag is passed along with the current photo list.
                            scope.launch { saveAllPhotos(context, viewModel.photos, isSavingAll) }
                        }
                    },
                ) {
                    Text(text = if (isSavingAll.value) "保存中..." else "全部保存", color = Color(0xFF333333), fontSize = 14.sp)
                }
            })
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The header appears only when a payload was handed over; blank time or location lines
            // are left out.
            if (payload != null) {
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(text = payload.title, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1A1A1A))
                    if (payload.timeText.isNotBlank()) Text(text = payload.timeText, fontSize = 13.sp, color = Color(0xFF666666))
                    if (payload.locationText.isNotBlank()) Text(text = payload.locationText, fontSize = 13.sp, color = Color(0xFF999999))
                }
            }
            // weight(1f) gives the grid all the height left under the optional header.
            AlbumPhotoGrid(
                photos = viewModel.photos,
                isLoading = viewModel.isLoading,
                error = viewModel.error,
                modifier = Modifier.weight(1f),
                previewState = previewState,
            )
        }
    }
    FeedImagePreviewOverlay(previewState)
}

/**
 * Picks one of three states, in order: loading wins over everything, then an empty list, then the
 * grid. With photos = [] and error = "加载失败", the empty state shows "加载失败"; with no error it shows
 * "暂无照片". An error is not displayed while photos are present.
 */
@Composable
private fun AlbumPhotoGrid(
    photos: List<String>,
    isLoading: Boolean,
    error: String?,
    modifier: Modifier,
    previewState: FeedImagePreviewState,
) {
    when {
        isLoading -> LoadingScreen(modifier = modifier)
        photos.isEmpty() -> Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            WenbanEmptyState(modifier = Modifier.fillMaxSize(), message = error ?: "暂无照片")
        }
        else -> LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The header item spans the full line (three cells here). For 7 photos it reads "共7张",
            // followed by rows of 3, 3 and 1 images.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(text = "共${photos.size}张", fontSize = 13.sp, color = Color(0xFF999999))
            }
            // count equals photos.size, so the index runs from 0 to size − 1, and the key, span,
            // type and content helpers all receive the same list.
            items(
                count = photos.size,
                key = ItemsIndexedKey({ _, url -> url }, photos),
                span = ItemsIndexedSpan({ _, _, _ -> GridItemSpan(1) }, photos),
                contentType = ItemsIndexedType(photos),
            ) { index -> ItemsIndexedContent(photos, previewState, photos)(this, index) }
        }
    }
}
