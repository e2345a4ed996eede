/*
 * Lays out the first step of the upload form inside a column: a numbered heading, a resolution
 * hint, then one row pairing the video picker with a cover column. The cover column has a fixed
 * width, the picker takes the rest of the row, and both share one height. The section holds no
 * state, and every action is passed out through the callbacks.
 */
package com.fenvovel.mryq.ui.feature.tips

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.ui.feature.publish.VideoUploadState

@Composable
internal fun ColumnScope.UploadWorkStep1Section(
    uploadState: VideoUploadState,
    videoUri: Uri?,
    orange: Color,
    onSelectVideo: () -> Unit,
    onResetVideo: () -> Unit,
    coverBitmap: Bitmap?,
    coverUrl: String?,
    isUploadingCover: Boolean,
    onChangeCover: () -> Unit
) {
    UploadWorkStepHeader(step = 1, title = "第一步  选择作品视频")
    Spacer(modifier = Modifier.height(8.dp))
    Text("请上传分辨率为 1920×1080 或 1280×720 的视频", color = Color(0xFF999999), fontSize = 13.sp, lineHeight = 18.sp)
    Spacer(modifier = Modifier.height(12.dp))
    // The end padding leaves space at the row's trailing edge, and top alignment keeps both halves
    // flush at the top.
    Row(
        modifier = Modifier.fillMaxWidth().padding(end = WorkStep1TrailingSpace),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) gives the picker all the width left after the cover column's fixed width and
        // the 10dp gap.
        UploadWorkVideoPicker(
            modifier = Modifier.weight(1f).height(WorkStep1RowHeight),
            videoUploadState = uploadState,
            selectedVideoUri = videoUri,
            orange = orange,
            onSelectVideo = onSelectVideo,
            onResetVideo = onResetVideo
        )
        // It has the same fixed height as the picker, so the two halves line up.
        Column(
            modifier = Modifier.width(WorkCoverColumnWidth).height(WorkStep1RowHeight),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            UploadWorkCoverHeader(orange = orange)
            Spacer(modifier = Modifier.height(6.dp))
            // weight(1f) lets the preview fill whatever height is left after the header, the
            // spacers and the button, which keeps the button pinned at the bottom of the column.
            UploadWorkCoverPreview(
                modifier = Modifier.fillMaxWidth().weight(1f),
                selectedCoverBitmap = coverBitmap,
                uploadedCoverUrl = coverUrl,
                isUploadingCover = isUploadingCover
            )
            Spacer(modifier = Modifier.height(10.dp))
            UploadWorkChangeCoverButton(
                modifier = Modifier.fillMaxWidth(),
                orange = orange,
                onChangeCover = onChangeCover
            )
        }
    }
}
