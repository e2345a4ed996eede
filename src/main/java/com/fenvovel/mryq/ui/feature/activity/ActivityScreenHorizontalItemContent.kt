/*
 * Renders one cell of a horizontal lazy list of activities: a 110 dp wide column with a rounded,
 * cropped cover image above a one-line title. The class holds the whole activity list and a
 * navigation callback. Each call to invoke picks one activity by index. Tapping the cell builds
 * the detail route from that activity's id and passes it to onNavigate.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvovel.mryq.model.SquareActivityItem
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes
import com.fenvovel.mryq.utils.CompressImage

/** 活动列表横向滑动单项：封面 + 标题，进入活动详情。 */
private class ActivityScreenHorizontalItemContent(
    private val activities: List<SquareActivityItem>,
    private val onNavigate: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within activities, or the list access throws
        // IndexOutOfBoundsException.
        val activity = activities[index]
        // The click handler sits on the whole column, so tapping either the image or the title
        // navigates.
        Column(
            modifier = Modifier
                .width(110.dp)
                .clickable { onNavigate(InterestRoutes.activityDetail(activity.id)) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The image box is fixed at 110 by 75 dp to match the column width. Crop fills the
            // box, and clip then rounds its corners.
            AsyncImage(
                // 有封面时转为 WebP 地址，无封面时传 null
                model = activity.cover?.let { CompressImage.formatWebp(it) },
                contentDescription = null,
                modifier = Modifier
                    .size(110.dp, 75.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.height(6.dp))
            // A single line with an ellipsis keeps every cell the same height, whatever the title
            // length.
            Text(
                text = activity.title,
                color = Color(0xFF333333),
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
