/*
 * Builds the first step of the work-upload form: a step header, a video picker box, and a cover
 * column made of a header, a preview and a change button. Each piece holds no state and draws only
 * what its arguments give it. The picker derives its thumbnail, status text and busy flag from one
 * VideoUploadState value, and every click goes back to the caller through a callback. The shared
 * row height, trailing space and cover column width are set here for the caller's layout, so the
 * video box and the cover column line up.
 */
package com.fenvovel.mryq.ui.feature.tips

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvovel.mryq.ui.feature.publish.VideoUploadState

/** 第一步视频选择行的高度：左侧视频框与右侧封面列同高 */
internal val WorkStep1RowHeight: Dp = 180.dp

/** 第一步视频选择行的右侧留白 */
internal val WorkStep1TrailingSpace: Dp = 4.dp

/** 第一步右侧封面列的固定宽度 */
internal val WorkCoverColumnWidth: Dp = 108.dp

/**
 * Accent colour of the bar in UploadWorkStepHeader; it is fixed here instead of being taken as an
 * argument like the orange colour the other pieces receive.
 */
private val StepHeaderColor = Color(0xFFFD6D03)

/** 上传作品各步骤的标题行：橙色竖条加粗体标题 */
@Composable
internal fun UploadWorkStepHeader(step: Int, title: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The bar is 4 dp wide with 2 dp corners, so its ends are fully rounded; clip comes before
        // background so the fill follows the rounded shape.
        Box(
            modifier = Modifier
                .width(4.dp)
                .height(16.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(StepHeaderColor)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(title, color = Color(0xFF333333), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * 作品视频选择框。Idle 时整框可点选视频；读取、上传中显示封面与进度；成功或失败后可重新选择，
 * 右上角的关闭按钮清除已选视频。
 */
@Composable
internal fun UploadWorkVideoPicker(
    modifier: Modifier,
    videoUploadState: VideoUploadState,
    selectedVideoUri: Uri?,
    orange: Color,
    onSelectVideo: () -> Unit,
    onResetVideo: () -> Unit
) {
    // Only the states listed here carry a thumbnail; Preparing, Idle and any other state give
    // null, so the dark box shows no cover image while a video is still being read.
    val thumbnail: Bitmap? = when (videoUploadState) {
        is VideoUploadState.Selected -> videoUploadState.thumbnail
        is VideoUploadState.GettingToken -> videoUploadState.thumbnail
        is VideoUploadState.Uploading -> videoUploadState.thumbnail
        is VideoUploadState.Success -> videoUploadState.thumbnail
        is VideoUploadState.Error -> videoUploadState.thumbnail
        else -> null
    }
    // Each state gets its own label. For Uploading the percentage is added only when progress is
    // above zero, so 0 shows the plain label and 45 shows 45%. An Error with an empty message
    // falls back to a generic failure text, and unlisted states such as Idle give an empty string.
    val statusText = when (videoUploadState) {
        is VideoUploadState.Preparing -> "正在读取视频..."
        is VideoUploadState.Selected -> "准备上传..."
        is VideoUploadState.GettingToken -> "正在获取上传凭证..."
        is VideoUploadState.Uploading ->
            if (videoUploadState.progress > 0) "上传中... ${videoUploadState.progress}%" else "上传中..."
        is VideoUploadState.Success -> "上传成功"
        is VideoUploadState.Error -> videoUploadState.message.ifEmpty { "上传失败" }
        else -> ""
    }
    // Busy covers every state from reading the file until the upload ends. While busy, the spinner
    // is shown and both the reselect text and the close button are hidden, so the video cannot be
    // reset in the middle of an upload.
    val busy = videoUploadState is VideoUploadState.Preparing ||
        videoUploadState is VideoUploadState.Selected ||
        videoUploadState is VideoUploadState.GettingToken ||
        videoUploadState is VideoUploadState.Uploading

    // Idle with no chosen video: the whole box is the picker.
    if (videoUploadState is VideoUploadState.Idle && selectedVideoUri == null) {
        Column(
            modifier = modifier
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, Color(0xFFE8E8E8), RoundedCornerShape(8.dp))
                .background(Color(0xFFF7F7F7))
                .clickable(onClick = onSelectVideo),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Icon(Icons.Default.Add, contentDescription = null, tint = orange, modifier = Modifier.size(32.dp))
            Spacer(modifier = Modifier.height(6.dp))
            Text("上传作品视频", color = Color(0xFF333333), fontSize = 14.sp)
        }
        // The return stops the dark preview box below from being composed. Idle with a non-null
        // selectedVideoUri skips this branch and reaches the box, which then shows no thumbnail,
        // an empty status, and both the reselect and close controls.
        return
    }

    // The caller's modifier sets the size, so the empty picker and this preview fill the same
    // area; the black background frames thumbnails scaled with Fit.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        if (thumbnail != null) {
            Image(
                bitmap = thumbnail.asImageBitmap(),
                contentDescription = "视频封面",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Color.White, strokeWidth = 3.dp)
                Spacer(modifier = Modifier.height(8.dp))
            }
            // Error text is red and may wrap to three lines, so a longer message stays readable
            // inside the box.
            Text(
                statusText,
                color = if (videoUploadState is VideoUploadState.Error) Color(0xFFFF5252) else Color.White,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                maxLines = 3
            )
            // Reselecting is offered once the upload has ended, either way.
            if (!busy) {
                Spacer(modifier = Modifier.height(8.dp))
                // Reselect uses the same onSelectVideo callback as the empty picker, so choosing
                // again follows the caller's normal selection path.
                Text(
                    "重新选择",
                    color = Color.White,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(orange)
                        .clickable(onClick = onSelectVideo)
                        .padding(horizontal = 14.dp, vertical = 5.dp)
                )
            }
        }
        // The close button is drawn after the column, so it sits on top at the top-end corner; it
        // calls onResetVideo, while the reselect text calls onSelectVideo.
        if (!busy) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(22.dp)
                    .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                    .clickable(onClick = onResetVideo),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.Close, contentDescription = "移除视频", tint = Color.White, modifier = Modifier.size(14.dp))
            }
        }
    }
}

/** 封面列标题 */
@Composable
internal fun UploadWorkCoverHeader(orange: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("作品封面", color = Color(0xFF333333), fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Spacer(modifier = Modifier.width(4.dp))
        Text("选填", color = orange, fontSize = 11.sp)
    }
}

/** 封面预览：本地图优先，其次已上传的地址，都没有时显示提示；上传中叠加进度圈 */
@Composable
internal fun UploadWorkCoverPreview(
    modifier: Modifier,
    selectedCoverBitmap: Bitmap?,
    uploadedCoverUrl: String?,
    isUploadingCover: Boolean
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFF2F2F2)),
        contentAlignment = Alignment.Center
    ) {
        // The local bitmap comes first, then the uploaded URL, then the placeholder. A blank URL
        // counts as missing, so a URL made only of spaces shows the placeholder instead of being
        // handed to AsyncImage.
        when {
            selectedCoverBitmap != null -> Image(
                bitmap = selectedCoverBitmap.asImageBitmap(),
                contentDescription = "作品封面",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            !uploadedCoverUrl.isNullOrBlank() -> AsyncImage(
                model = uploadedCoverUrl,
                contentDescription = "作品封面",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            else -> Text("暂无封面", color = Color(0xFF999999), fontSize = 12.sp)
        }
        // The spinner is layered over whichever branch was chosen, so it can appear over the local
        // bitmap, the remote image or the placeholder.
        if (isUploadingCover) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        }
    }
}

/** 更换封面按钮 */
@Composable
internal fun UploadWorkChangeCoverButton(
    modifier: Modifier,
    orange: Color,
    onChangeCover: () -> Unit
) {
    // Padding comes after clickable, so the whole bordered pill, vertical padding included,
    // responds to taps; the width comes from the caller's modifier.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, orange, RoundedCornerShape(16.dp))
            .clickable(onClick = onChangeCover)
            .padding(vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Text("更换封面", color = orange, fontSize = 13.sp)
    }
}
