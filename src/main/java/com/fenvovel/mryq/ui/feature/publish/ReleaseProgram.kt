/*
 * Builds the publish-program screen in Compose: a scrolling column with a nav bar and a video
 * upload card, with a publish button pinned to the bottom. The screen reads the upload state, the
 * selected URI and the uploaded URL from ReleaseProgramViewModel as Compose state. Both the system
 * content picker and an optional prefilled URI pass the chosen video back through onVideoSelected.
 * VideoUploadSection turns each VideoUploadState into either a tap-to-pick placeholder or
 * VideoPreviewWithCover, which draws the cover, a status badge, a progress bar, status text and a
 * re-pick button from plain flags. The other composables draw bordered label/value/edit rows and
 * image or avatar items, and formatFileSize turns byte counts into readable text.
 */
package com.fenvovel.mryq.ui.feature.publish

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.R
import com.fenvovel.mryq.ui.components.AppLinearProgressBar
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.DefaultImagePlaceholders

@Composable
fun ReleaseProgramScreen(
    onBack: () -> Unit = {},
    prefillVideoUri: Uri? = null,
    viewModel: ReleaseProgramViewModel = viewModel(),
) {
    // The context is captured here because onVideoSelected takes it as an argument, both from the
    // picker callback and from the prefill effect.
    val context = LocalContext.current
    // Each collected flow becomes Compose state, so any new value the view model emits recomposes
    // this screen.
    val uploadState by viewModel.uploadState.collectAsState()
    val videoUrl by viewModel.videoUrl.collectAsState()
    val videoUri by viewModel.videoUri.collectAsState()

    // GetContent opens the system content picker. Its callback gets null when the user backs out
    // without choosing, and that case is ignored, so the current selection and upload state stay
    // as they are.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // A picked video goes into the same view-model entry point as a prefilled one, so both
            // paths lead to the same upload flow.
            viewModel.onVideoSelected(uri, context, true)
        }
    }

    // 预填充视频
    LaunchedEffect(prefillVideoUri) {
        // LaunchedEffect is keyed on prefillVideoUri, so this runs on first composition and again
        // only when a different URI is passed in, not on every recomposition.
        if (prefillVideoUri != null) {
            viewModel.onVideoSelected(prefillVideoUri, context, true)
        }
    }

    // The outer Box stacks the scrolling content and the bottom publish bar, and the bar is
    // aligned to BottomCenter on top of the content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF6F6F6))
    ) {
        // The 80dp bottom padding is applied after verticalScroll, so it pads the inside of the
        // scrolled content and leaves room to scroll the last items above the pinned bottom bar.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 80.dp)
        ) {
            // The nav bar gets the screen title and the onBack callback passed into this screen.
            CommonNavBar("发布节目", onBack)

            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // ===== 视频上传区 =====
                VideoUploadSection(
                    uploadState = uploadState,
                    videoUri = videoUri,
                    onSelectVideo = { launcher.launch("video/*") }
                )

                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = Color.White
                ) {}

                Spacer(Modifier.height(20.dp))
            }
        }

        // The shadow elevation sets the pinned bar apart from the scrolling content that passes
        // under it.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
            color = Color.White,
            shadowElevation = 8.dp
        ) {
            // The button gets the State object from collectAsState rather than its current value,
            // so it can read the latest uploaded URL itself.
            ReleaseProgramPublishButton(viewModel, viewModel.videoUrl.collectAsState())
        }
    }
}

/**
 * 视频上传区域
 */
@Composable
fun VideoUploadSection(
    uploadState: VideoUploadState,
    videoUri: Uri?,
    onSelectVideo: () -> Unit,
) {
    // Every upload state is drawn inside this white rounded card, under the fixed resolution hint
    // text.
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = Color.White
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 提示文字
            Text(
                "请上传分辨率为 1920×1080 或 1280×720 的视频",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                color = Color(0xFF999999),
                fontSize = 13.sp,
                lineHeight = 18.sp
            )

            // Only Idle shows the picker placeholder. Every other state shows the preview.
            // GettingToken, Uploading, Success and Error pass the thumbnail they carry, so the
            // cover stays in place through the whole upload.
            when (uploadState) {
                is VideoUploadState.Idle -> {
                    UploadVideoPlaceholder(onClick = onSelectVideo)
                }

                is VideoUploadState.Preparing -> {
                    // Preparing passes no bitmap and no onClick, so the dimmed default cover is
                    // drawn with a spinner and no re-pick button.
                    VideoPreviewWithCover(
                        uri = videoUri,
                        uploading = true,
                        loadingText = "正在读取视频..."
                    )
                }

                is VideoUploadState.Selected -> {
                    // Selected is the only state that passes fileName and size. The text area
                    // shows them because neither the uploading, success nor error flag is set.
                    VideoPreviewWithCover(
                        uri = videoUri,
                        bitmap = uploadState.thumbnail,
                        fileName = uploadState.fileName,
                        size = uploadState.size,
                        onClick = onSelectVideo,
                    )
                }

                is VideoUploadState.GettingToken -> {
                    // onClick is passed, but uploading = true hides the re-pick button while the
                    // upload token is being fetched.
                    VideoPreviewWithCover(
                        uri = videoUri,
                        bitmap = uploadState.thumbnail,
                        onClick = onSelectVideo,
                        uploading = true,
                        loadingText = "正在获取上传凭证..."
                    )
                }

                is VideoUploadState.Uploading -> {
                    // progress goes in as a whole percentage, so a value of 45 fills the bar to
                    // 0.45 and the text reads "上传中... 45%".
                    VideoPreviewWithCover(
                        uri = videoUri,
                        bitmap = uploadState.thumbnail,
                        uploading = true,
                        progress = uploadState.progress,
                        loadingText = "上传中..."
                    )
                }

                is VideoUploadState.Success -> {
                    // isSuccess turns on the check badge and green text, and also makes the cover
                    // tappable to play the video when a URI is present.
                    VideoPreviewWithCover(
                        uri = videoUri,
                        bitmap = uploadState.thumbnail,
                        onClick = onSelectVideo,
                        isSuccess = true,
                    )
                }

                is VideoUploadState.Error -> {
                    // The state's message becomes the red error text, and an empty message falls
                    // back to the default failure text.
                    VideoPreviewWithCover(
                        uri = videoUri,
                        bitmap = uploadState.thumbnail,
                        onClick = onSelectVideo,
                        isError = true,
                        errorMessage = uploadState.message,
                    )
                }

                else -> {}
            }
        }
    }
}

/**
 * 视频上传占位
 */
@Composable
fun UploadVideoPlaceholder(onClick: () -> Unit) {
    // The 200dp height matches the cover box in VideoPreviewWithCover, so swapping between
    // placeholder and preview keeps the card the same height.
    Column(
        Modifier
            .fillMaxWidth()
            .height(200.dp)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Image(
            painter = painterResource(R.drawable.default_cover),
            contentDescription = null,
            modifier = Modifier.width(152.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "上传节目视频",
            color = Color(0xFF333333),
            fontSize = 14.sp
        )
    }
}

/**
 * 视频预览（带封面和状态）
 */
@Composable
fun VideoPreviewWithCover(
    uri: Uri? = null,
    bitmap: Bitmap? = null,
    fileName: String? = null,
    size: Long? = null,
    onClick: (() -> Unit)? = null,
    uploading: Boolean = false,
    progress: Int = 0,
    loadingText: String = "",
    isSuccess: Boolean = false,
    isError: Boolean = false,
    errorMessage: String = "",
    // The publish screens' names for uri, bitmap, size, uploading and loadingText.
    videoUri: Uri? = uri,
    thumbnail: Bitmap? = bitmap,
    fileSize: Long? = size,
    isUploading: Boolean = uploading,
    isProcessing: Boolean = isUploading,
    statusText: String = loadingText,
) {
    // The local vals shadow the parameters so the body reads one name each. The alias parameters
    // default to the short ones and win when both are given. For example, a call with only
    // uploading = true gives isUploading = true, then isProcessing = true, then uploading = true.
    val uri = videoUri
    val bitmap = thumbnail
    val size = fileSize
    val uploading = isProcessing
    val loadingText = statusText
    val context = LocalContext.current
    
    // 点击封面播放视频
    val openVideo = {
        if (uri != null) {
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read a content URI picked by
            // this app. Any exception, such as no installed app able to handle the intent, is
            // swallowed, so the tap simply has no effect.
            try {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "video/*")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                // 忽略播放失败
            }
        }
    }

    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 视频封面
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.Black)
                .then(
                    // 成功状态下可点击播放视频
                    if (isSuccess && uri != null) {
                        // The cover is clickable only after a successful upload with a known URI.
                        // In every other state the Box gets an empty Modifier and ignores taps.
                        Modifier.clickable(onClick = { openVideo() })
                    } else Modifier
                ),
            contentAlignment = Alignment.Center
        ) {
            // 封面图
            if (bitmap != null) {
                // A thumbnail is scaled with Fit, so the black background shows as bars where its
                // aspect ratio differs from the 200dp box.
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "视频封面",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            } else {
                Image(
                    painter = painterResource(R.drawable.default_cover),
                    contentDescription = null,
                    modifier = Modifier.width(100.dp),
                    contentScale = ContentScale.Fit,
                    alpha = 0.5f
                )
            }

            // 状态角标
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .background(Color.Black.copy(alpha = 0.5f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The badge checks the flags in the order uploading, success, error, play. So if
                // both uploading and isSuccess were set, the spinner would win.
                when {
                    uploading -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(30.dp),
                            color = Color.White,
                            strokeWidth = 3.dp
                        )
                    }

                    isSuccess -> {
                        Text(
                            "✓",
                            color = Color.White,
                            fontSize = 28.sp
                        )
                    }

                    isError -> {
                        Text(
                            "✗",
                            color = Color.White,
                            fontSize = 28.sp
                        )
                    }

                    else -> {
                        // 播放图标
                        Text(
                            "▶",
                            color = Color.White,
                            fontSize = 28.sp
                        )
                    }
                }
            }

            // 上传进度条
            if (uploading && progress > 0) {
                // The bar appears only while uploading with progress above zero. It is drawn over
                // the bottom edge of the cover because it is aligned inside the same Box.
                AppLinearProgressBar(
                    progress / 100f,
                    Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter),
                    4.dp,
                    Color.White.copy(alpha = 0.3f),
                    Color(0xFFFD6D03)
                )
            }
        }

        // 状态文字和按钮
        Spacer(Modifier.height(12.dp))

        // The status text uses a different priority than the badge: success and error come before
        // uploading, and the file name is shown only when none of the three flags is set.
        when {
            isSuccess -> {
                Text(
                    "上传成功",
                    color = Color(0xFF4CAF50),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            isError -> {
                // ifEmpty replaces an empty error message with the generic failure text, so the
                // line is never blank.
                Text(
                    errorMessage.ifEmpty { "上传失败" },
                    color = Color(0xFFFF5252),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            uploading -> {
                // A positive progress shows the percentage. At zero, such as while reading or
                // fetching the token, the caller's loadingText is shown instead.
                Text(
                    if (progress > 0) "上传中... $progress%" else loadingText,
                    color = Color(0xFF666666),
                    fontSize = 14.sp
                )
            }

            fileName != null -> {
                Text(
                    fileName,
                    color = Color(0xFF333333),
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The size line is shown only together with a file name, because this branch is
                // reached only when fileName is non-null.
                if (size != null) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        formatFileSize(size),
                        color = Color(0xFF444444),
                        fontSize = 12.sp
                    )
                }
            }
        }

        // 重新选择按钮
        if (onClick != null && !uploading) {
            // The re-pick button needs an onClick and a non-uploading state, so it never appears
            // while any spinner is showing.
            Spacer(Modifier.height(6.dp))
            Button(
                onClick = onClick,
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFF6F6F6),
                    contentColor = Color(0xFF666666)
                )
            ) {
                // After a finished or failed upload the label offers to choose again. Otherwise it
                // reads as a first choice.
                Text(
                    if (isSuccess || isError) "重新选择" else "选择视频"
                )
            }
        }
    }
}

/**
 * 格式化文件大小
 */
private fun formatFileSize(size: Long): String {
    // The thresholds grow by powers of 1024, so 1023 gives "1023 B", 1536 gives "1.5 KB" and
    // 5,242,880 gives "5.0 MB". String.format uses the default locale, so the decimal separator
    // follows the device settings.
    return when {
        size < 1024 -> "$size B"
        size < 1024 * 1024 -> "%.1f KB".format(size / 1024.0)
        // 1024 * 1024 * 1024 is 1,073,741,824, which still fits in Int. It is widened to Long when
        // compared with size, and anything at or above it falls through to GB.
        size < 1024 * 1024 * 1024 -> "%.1f MB".format(size / (1024.0 * 1024))
        else -> "%.1f GB".format(size / (1024.0 * 1024 * 1024))
    }
}

@Composable
fun RowScope.ImageItems(imageRes: Int, flag: Boolean) {
    // As a RowScope extension, weight(1f) is available here, so each item in the parent Row takes
    // an equal share of the width.
    Column(
        Modifier.weight(1f),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(151.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // matchParentSize fills the fixed 151dp-high Box without changing its size, and Crop
            // fills it completely by trimming the image edges.
            Image(
                painter = painterResource(imageRes),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop
            )
        }
        Spacer(Modifier.height(10.dp))
        Surface(
            shape = RoundedCornerShape(5.dp),
            color = Color(0xFFFD6012)
        ) {}
    }
}

@Composable
fun AdsaptiveInfoRow(
    label: String,
    value: String,
    onClick: () -> Unit = {}
) {
    // IntrinsicSize.Min makes the row as tall as its tallest child, so the fillMaxHeight label,
    // value and button boxes all match the height of a wrapped value text.
    Row(
        modifier = Modifier
            .height(IntrinsicSize.Min)
            .border(1.dp, Color(0xFFE0E0E0), RoundedCornerShape(4.dp))
            .clip(RoundedCornerShape(4.dp))
    ) {
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .widthIn(min = 40.dp)
                .background(Color(0xFF444444))
                .padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(label, color = Color.White, fontSize = 14.sp)
        }
        // weight(1f, fill = false) lets the value take at most the leftover width without
        // stretching to it, so the edit button sits right after short text and long text wraps
        // instead of pushing the button off the row.
        Box(
            modifier = Modifier
                .weight(1f, fill = false)
                .fillMaxHeight()
                .background(Color.White)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                value,
                color = Color(0xFF666666),
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
        }
        // Only this edit box is clickable, and it runs the caller's onClick.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .background(Color(0xFFFD6D03))
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            Text("修改", color = Color.White, fontSize = 14.sp)
        }
    }
}

// 人物行
@Composable
fun PeopleRows() {
    // This uses the same three-part bordered layout as AdsaptiveInfoRow, but with a fixed label
    // and a row of avatars in place of the value text.
    Row(
        modifier = Modifier
            .height(IntrinsicSize.Min)
            .border(1.dp, Color(0xFFE0E0E0), RoundedCornerShape(4.dp))
            .clip(RoundedCornerShape(4.dp)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .widthIn(min = 40.dp)
                .background(Color(0xFF444444))
                .padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            Text("人物", color = Color.White, fontSize = 14.sp)
        }
        Box(
            modifier = Modifier
                .weight(1f, fill = false)
                .fillMaxHeight()
                .background(Color.White)
                .padding(horizontal = 8.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both entries use the same placeholder avatar resource and differ only in their
                // fixed name.
                AvatarItems(DefaultImagePlaceholders.avatar, "小哥")
                AvatarItems(DefaultImagePlaceholders.avatar, "小妹")
            }
        }
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .background(Color(0xFFFD6D03))
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            Text("修改", color = Color.White, fontSize = 14.sp)
        }
    }
}

@Composable
fun AvatarItems(imageRes: Int, name: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 38dp image is clipped to a circle, and Crop fills the circle without letterboxing.
        Image(
            painter = painterResource(imageRes),
            contentDescription = null,
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(4.dp))
        Text(name, color = Color(0xFF666666), fontSize = 14.sp)
    }
}
