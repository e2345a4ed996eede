/*
 * Shows the picked report images in a horizontal lazy row, one cell per URI, with an add button at
 * the end while fewer than five are picked. The same imageUris list drives the cells and is passed
 * into each one, and isSubmitting is shared by the cells and the button.
 */
package com.fenvovel.mryq.ui.feature.profile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp

/** 图片选择行：已选图片横向排列，未满 5 张时末尾显示添加按钮 */
@Composable
@Suppress("ktlint:standard:function-naming")
internal fun LazyItemScope.ReportImageRowItem(
    pickImages: ManagedActivityResultLauncher<String, List<Uri>>,
    imageUris: SnapshotStateList<Uri>,
    isSubmitting: MutableState<Boolean>
) {
    val horizontal = Arrangement.spacedBy(10.dp)
    LazyRow(
        horizontalArrangement = horizontal,
    ) {
        // 以 URI 字符串作为每张图片的 key
        items(imageUris, key = { it.toString() }) { uri ->
            ReportImageCell(uri, isSubmitting, imageUris)
        }
        // Five is the cap. With 4 images the add item is shown; with 5 it is dropped from the row.
        if (imageUris.size < 5) {
            // This fixed key must stay distinct from the URI-string keys of the image items.
            item(key = "report_add_image") {
                ReportAddImageButton(pickImages, isSubmitting)
            }
        }
    }
}
