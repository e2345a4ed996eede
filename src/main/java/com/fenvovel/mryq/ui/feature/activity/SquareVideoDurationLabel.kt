/*
 * Shows a video's length as small, padded white text, formatted from a count of seconds.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.model.SquareVideoItem

/** 视频时长角标。 */
private class SquareVideoDurationLabel(private val video: SquareVideoItem) {
    @Composable
    operator fun invoke() {
        Text(
            text = formatDuration(video.duration),
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            color = Color.White,
            fontSize = 10.sp,
        )
    }
}

/** 秒数转 "m:ss"，满一小时为 "h:mm:ss"；负数按 0。 */
private fun formatDuration(seconds: Int): String {
    // The input is clamped first, so -5 gives "0:00".
    val total = seconds.coerceAtLeast(0)
    val h = total / 3600
    val m = total % 3600 / 60
    val s = total % 60
    // Minutes are not zero-padded in the short form, so 125 gives "2:05". Once an hour is reached,
    // 3725 gives h=1, m=2, s=5, which formats as "1:02:05".
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
