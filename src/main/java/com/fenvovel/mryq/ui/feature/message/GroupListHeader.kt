/*
 * Draws the white top bar of the group list. A back arrow sits at the start edge and calls onBack
 * when tapped. A bold title showing the group count is centred across the full width.
 */
package com.fenvovel.mryq.ui.feature.message

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.R

@Composable
internal fun GroupListHeader(
    onBack: () -> Unit,
    headerGroupCount: Int,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A Box lets the arrow and the title overlap, so the title centres on the whole bar and
        // not on the space left after the arrow.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The tap target is only the 24dp image, because clickable comes after size. With no
            // content description, the arrow has no spoken label.
            Image(
                painter = painterResource(R.drawable.back_left),
                contentDescription = null,
                modifier = Modifier
                    .size(24.dp)
                    .align(Alignment.CenterStart)
                    .clickable(onClick = onBack),
                contentScale = ContentScale.Fit,
            )
            // The count is shown exactly as passed in, so 0 gives 群聊 (0).
            Text(
                text = "群聊 ($headerGroupCount)",
                modifier = Modifier.align(Alignment.Center),
                color = Color.Black,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
