/*
 * Shows the selected images inside a flow row, followed by one "+" tile that opens the image
 * picker. Each selected URI gets a square tile of itemSize, clipped to tileShape. The image is
 * cropped to fill the tile, and a small circular close button sits over its top-right corner. The
 * shared MutableState list is the only state here. Tapping a close button writes a filtered copy
 * of that list back into it, and any change to it redraws the row.
 */
package com.fenvovel.mryq.ui.feature.publish

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
internal fun FlowRowScope.PublishImageItems(
    itemSize: Dp,
    tileShape: RoundedCornerShape,
    placeholderBg: Color,
    imagePickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    selectedImageUris: MutableState<List<Uri>>,
    placeholderText: Color
) {
    // Reading .value during composition subscribes this composable to the state, so adding or
    // removing URIs recomposes every tile.
    val selectedUris = selectedImageUris.value
    selectedUris.forEach { uri ->
        Box(
            modifier = Modifier
                .size(itemSize)
                .clip(tileShape),
            contentAlignment = Alignment.TopStart
        ) {
            AsyncImage(
                model = uri,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Declared after the image, so it draws on top of it; align(TopEnd) overrides the
            // parent's TopStart default. Removal filters by equality, so if the same URI was
            // selected twice, tapping either close button removes both tiles.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(20.dp)
                    .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                    .clickable { selectedImageUris.value = selectedImageUris.value.filter { it != uri } },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "删除",
                    modifier = Modifier.size(12.dp),
                    tint = Color.White
                )
            }
        }
    }
    Box(
        modifier = Modifier
            .size(itemSize)
            .clip(tileShape)
            .background(placeholderBg)
            .clickable { imagePickerLauncher.launch("image/*") },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "+",
            color = placeholderText,
            fontSize = 42.sp,
            fontWeight = FontWeight.Light
        )
    }
}
