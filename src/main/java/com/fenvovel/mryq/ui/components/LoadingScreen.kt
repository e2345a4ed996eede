/*
 * Shows a full-area loading state: an indeterminate spinner in the orange accent, centered in the
 * space the caller gives.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * 全屏加载中：居中的圆形进度条。
 */
@Composable
fun LoadingScreen(modifier: Modifier = Modifier) {
    // fillMaxSize is appended after the caller's modifier, so caller padding or size limits apply
    // first.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Color(0xFFFD6D03))
    }
}
