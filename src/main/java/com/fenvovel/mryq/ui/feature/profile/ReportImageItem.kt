/*
 * Draws one selected report image as an 88dp rounded square with a delete badge in its top-right
 * corner. ReportImageCell wraps its single uri in a one-element list and calls invoke(0) through
 * with, so items[index] always reads that uri. The image list imageUris and the submitting flag
 * come from the caller, and tapping the badge edits that shared list directly.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * items is indexed by invoke, isSubmitting decides whether the delete badge is shown, and
 * imageUris is the list the badge removes from.
 */
private class ReportImageItem(
    private val items: List<Uri>,
    private val isSubmitting: MutableState<Boolean>,
    private val imageUris: SnapshotStateList<Uri>,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The click handler removes by value, so if imageUris holds the same uri twice, one tap
        // removes only its first occurrence.
        val uri = items[index]
        // Because clip comes before the children draw, both the cropped image and the badge stay
        // inside the rounded corners.
        Box(
            modifier = Modifier
                .size(88.dp)
                .clip(RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            // Crop fills the whole square whatever the image's aspect ratio, cutting off the
            // overflow.
            AsyncImage(
                model = uri,
                contentDescription = "举报图片",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // 删除按钮
            if (!isSubmitting.value) {
                // isSubmitting.value is read during composition, so the badge disappears when
                // submission starts and returns when it ends.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .size(18.dp)
                        .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                        .clickable {
                            // imageUris is snapshot state, so this removal makes every composable
                            // reading it recompose.
                            imageUris.remove(uri)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "删除图片",
                        modifier = Modifier.size(10.dp),
                        tint = Color.White
                    )
                }
            }
        }
    }
}

/** 单张已选图片格：右上角删除按钮从 imageUris 移除该图。 */
@Composable
internal fun LazyItemScope.ReportImageCell(
    uri: Uri,
    isSubmitting: MutableState<Boolean>,
    imageUris: SnapshotStateList<Uri>,
) = with(ReportImageItem(listOf(uri), isSubmitting, imageUris)) { invoke(0) }
