package com.fenvovel.mryq.ui.feature.video

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 全屏播放器退出按钮使用的关闭图标。 */
val fullscreenExitIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "退出全屏",
        modifier = Modifier.size(28.dp),
        tint = Color.White
    )
}
