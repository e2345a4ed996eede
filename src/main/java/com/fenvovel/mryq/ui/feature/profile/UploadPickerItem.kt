package com.fenvovel.mryq.ui.feature.profile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.R

/**
 * pickImages takes a MIME type string and returns a list of Uris; isSubmitting only switches the
 * click on or off.
 */
private class UploadPickerItem(
    private val pickImages: ManagedActivityResultLauncher<String, List<Uri>>,
    private val isSubmitting: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // enabled reads isSubmitting.value during composition, so the tile stops responding once
        // submission starts and responds again after it ends.
        Box(
            modifier = Modifier
                .size(88.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFF5F5F5))
                .clickable(enabled = !isSubmitting.value) { pickImages.launch("image/*") },
            contentAlignment = Alignment.Center
        ) {
            // Fit keeps the whole 36dp icon visible without cropping.
            Image(
                painter = painterResource(R.drawable.jb_tp),
                contentDescription = "上传图片",
                modifier = Modifier.size(36.dp),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/** 图片行末尾的添加按钮，打开图片选择器。 */
@Composable
internal fun LazyItemScope.ReportAddImageButton(
    pickImages: ManagedActivityResultLauncher<String, List<Uri>>,
    isSubmitting: MutableState<Boolean>,
) = with(UploadPickerItem(pickImages, isSubmitting)) { invoke() }
